//id grayscale; //name Grayscale; //group Color;
//FRAGMENT
uniform float uLevel; // user 1.0 {range "Level" [0 1]}

void main() {
    vec4 c = texture2D(uSampler, vTextureCoord);
    float g = dot(c.rgb, vec3(0.299, 0.587, 0.114));
    gl_FragColor = vec4(mix(c.rgb, vec3(g), uLevel), c.a);
}

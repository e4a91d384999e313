//id tint; //name Tint; //group Color;
//FRAGMENT
uniform vec3 uTint; // user 1,0.5,0 {color "Tint"}

void main() {
    vec4 c = texture2D(uSampler, vTextureCoord);
    gl_FragColor = vec4(c.rgb * uTint, c.a);
}

//id mirror; //name Mirror; //group Transform;
//FRAGMENT
uniform float uVertical; // user 0 {switch "Vertical"}

void main() {
    vec2 p = vTextureCoord;
    p = mix(vec2(1.0 - p.x, p.y), vec2(p.x, 1.0 - p.y), uVertical);
    gl_FragColor = texture2D(uSampler, p);
}

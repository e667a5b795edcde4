precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform float aspect;
void main() {
    vec2 cells = vec2(50.0 * aspect, 50.0);
    vec2 p = (floor(vTextureCoord * cells) + 0.5) / cells;
    gl_FragColor = texture2D(sTexture, p);
}

precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform float aspect;
void main() {
    float s = 0.02;
    vec2 p = vTextureCoord * vec2(aspect, 1.0) / s;
    vec2 a = vec2(floor(p.x), floor(p.y / 0.866) * 0.866);
    vec2 cell = (a + vec2(0.5, 0.433)) * s / vec2(aspect, 1.0);
    gl_FragColor = texture2D(sTexture, cell);
}

precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform float uProgress;
uniform int direction;
void main() {
    vec4 c = texture2D(sTexture, vTextureCoord);
    float x = direction == 0 ? vTextureCoord.x : 1.0 - vTextureCoord.x;
    gl_FragColor = c * step(x, uProgress);
}

precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform float uProgress;
uniform int mode;
void main() {
    vec4 c = texture2D(sTexture, vTextureCoord);
    float d = mode == 0 ? abs(vTextureCoord.x - 0.5) : abs(vTextureCoord.y - 0.5);
    gl_FragColor = c * step(d, uProgress * 0.5);
}

precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform float uProgress;
void main() {
    vec4 c = texture2D(sTexture, vTextureCoord);
    gl_FragColor = c * clamp(uProgress, 0.0, 1.0);
}

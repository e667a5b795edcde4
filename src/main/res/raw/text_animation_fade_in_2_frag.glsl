precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform float uProgress;
uniform sampler2D sAlphaTexture;
void main() {
    vec4 c = texture2D(sTexture, vTextureCoord);
    float a = texture2D(sAlphaTexture, vTextureCoord).a;
    gl_FragColor = c * clamp(uProgress * 2.0 - a, 0.0, 1.0);
}

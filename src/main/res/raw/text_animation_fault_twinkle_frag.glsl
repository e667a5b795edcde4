precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform float uProgress;
uniform sampler2D sAlphaTexture;
void main() {
    vec4 c = texture2D(sTexture, vTextureCoord);
    float a = texture2D(sAlphaTexture, vTextureCoord).a;
    float on = step(0.5, fract(uProgress * 8.0 + a));
    gl_FragColor = c * mix(on, 1.0, step(1.0, uProgress));
}

precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D sTextureIn;
uniform float uProgress;
void main() {
    vec2 p = (vTextureCoord - 0.5) * (1.0 - uProgress * 0.5) + 0.5;
    gl_FragColor = mix(texture2D(sTexture, p), texture2D(sTextureIn, vTextureCoord), uProgress);
}

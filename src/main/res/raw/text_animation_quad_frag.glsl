precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform float uProgress;
void main() {
    gl_FragColor = texture2D(sTexture, vTextureCoord);
}

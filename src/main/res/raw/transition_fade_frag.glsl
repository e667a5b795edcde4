precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D sTextureIn;
uniform float uProgress;
void main() {
    vec4 a = texture2D(sTexture, vTextureCoord);
    gl_FragColor = mix(a, texture2D(sTextureIn, vTextureCoord), uProgress);
}

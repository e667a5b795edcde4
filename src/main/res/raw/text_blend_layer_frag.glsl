precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform vec4 uBgColor;
void main() {
    gl_FragColor = vec4(uBgColor.rgb * uBgColor.a, uBgColor.a);
}

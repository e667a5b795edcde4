precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D uTexture;
uniform int sourceType;
uniform float texelOffsetX;
uniform float texelOffsetY;
void main() {
    vec4 sum = vec4(0.0);
    for (int i = -2; i <= 2; i++) {
        for (int j = -2; j <= 2; j++) {
            vec2 p = vTextureCoord + vec2(float(i) * texelOffsetX, float(j) * texelOffsetY) * 4.0;
            sum += sourceType > 0 ? texture2D(uTexture, p) : texture2D(sTexture, p);
        }
    }
    gl_FragColor = sum / 25.0;
}

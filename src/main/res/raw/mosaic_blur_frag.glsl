precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform vec2 uTexelSize;
void main() {
    vec4 sum = vec4(0.0);
    for (int i = -3; i <= 3; i++) {
        for (int j = -3; j <= 3; j++) {
            sum += texture2D(sTexture, vTextureCoord + vec2(float(i), float(j)) * uTexelSize * 3.0);
        }
    }
    gl_FragColor = sum / 49.0;
}

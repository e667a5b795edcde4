precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D sTextureIn;
uniform float uProgress;
void main() {
    float y = vTextureCoord.y + (1.0 - uProgress) * abs(cos(uProgress * 9.42));
    vec4 b = texture2D(sTextureIn, vec2(vTextureCoord.x, y));
    gl_FragColor = y > 1.0 ? texture2D(sTexture, vTextureCoord) : b;
}

precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform float imageWidth;
uniform float imageHeight;
uniform float sharpness;
void main() {
    vec2 dx = vec2(1.0 / imageWidth, 0.0);
    vec2 dy = vec2(0.0, 1.0 / imageHeight);
    vec4 c = texture2D(sTexture, vTextureCoord);
    vec3 n = texture2D(sTexture, vTextureCoord + dx).rgb + texture2D(sTexture, vTextureCoord - dx).rgb
        + texture2D(sTexture, vTextureCoord + dy).rgb + texture2D(sTexture, vTextureCoord - dy).rgb;
    gl_FragColor = vec4(c.rgb + (c.rgb * 4.0 - n) * sharpness, c.a);
}

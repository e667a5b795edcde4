precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform vec2 singleStepOffset;
void main() {
    vec4 c = texture2D(sTexture, vTextureCoord);
    float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));
    float n = dot(texture2D(sTexture, vTextureCoord + singleStepOffset).rgb, vec3(0.299, 0.587, 0.114));
    float s = 1.0 - clamp(abs(l - n) * 4.0, 0.0, 1.0);
    gl_FragColor = vec4(vec3(s), c.a);
}

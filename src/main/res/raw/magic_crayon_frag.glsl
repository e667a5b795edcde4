precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform vec2 singleStepOffset;
uniform float strength;
void main() {
    vec4 c = texture2D(sTexture, vTextureCoord);
    vec3 dx = texture2D(sTexture, vTextureCoord + vec2(singleStepOffset.x, 0.0)).rgb - c.rgb;
    vec3 dy = texture2D(sTexture, vTextureCoord + vec2(0.0, singleStepOffset.y)).rgb - c.rgb;
    float e = clamp(length(dx) + length(dy), 0.0, 1.0) * strength;
    gl_FragColor = vec4(mix(c.rgb * 1.1, vec3(0.2), e), c.a);
}

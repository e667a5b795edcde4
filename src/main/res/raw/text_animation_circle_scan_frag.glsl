precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform float uProgress;
uniform int count;
void main() {
    vec4 c = texture2D(sTexture, vTextureCoord);
    float d = distance(vTextureCoord, vec2(0.5));
    gl_FragColor = c * step(d, uProgress * 0.75);
}

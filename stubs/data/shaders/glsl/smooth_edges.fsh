// Edge smoothing: where two diagonal neighbours agree and differ from the pixel, the pixel's
// corner takes their colour, rounding off stair steps of low resolution art.
precision mediump float;
uniform sampler2D uTexture;
uniform vec2 uTextureSize;
uniform float blend;
varying vec2 vTexCoord;

float diff(vec3 a, vec3 b) {
    return dot(abs(a - b), vec3(0.299, 0.587, 0.114));
}

void main() {
    vec2 px = 1.0 / uTextureSize;
    vec2 pos = vTexCoord * uTextureSize;
    vec2 f = fract(pos) - 0.5;
    vec2 center = (floor(pos) + 0.5) * px;
    vec2 dir = sign(f);
    vec3 c = texture2D(uTexture, center).rgb;
    vec3 h = texture2D(uTexture, center + vec2(dir.x, 0.0) * px).rgb;
    vec3 v = texture2D(uTexture, center + vec2(0.0, dir.y) * px).rgb;
    float corner = step(0.5, abs(f.x) + abs(f.y));
    float agree = step(diff(h, v), 0.1) * step(0.1, diff(c, h));
    vec3 color = mix(c, (h + v) * 0.5, corner * agree * blend);
    gl_FragColor = vec4(color, 1.0);
}

// Bicubic (Mitchell-Netravali family): 4x4 taps weighted by a cubic with blur parameter b
// (c = (1 - b) / 2 keeps the filter balanced).
precision mediump float;
uniform sampler2D uTexture;
uniform vec2 uTextureSize;
uniform float b;
varying vec2 vTexCoord;

float weight(float x) {
    float c = (1.0 - b) * 0.5;
    float ax = abs(x);
    if (ax < 1.0) {
        return ((12.0 - 9.0 * b - 6.0 * c) * ax * ax * ax + (-18.0 + 12.0 * b + 6.0 * c) * ax * ax + (6.0 - 2.0 * b)) / 6.0;
    } else if (ax < 2.0) {
        return ((-b - 6.0 * c) * ax * ax * ax + (6.0 * b + 30.0 * c) * ax * ax + (-12.0 * b - 48.0 * c) * ax + (8.0 * b + 24.0 * c)) / 6.0;
    }
    return 0.0;
}

void main() {
    vec2 px = 1.0 / uTextureSize;
    vec2 pos = vTexCoord * uTextureSize - 0.5;
    vec2 base = floor(pos);
    vec2 f = pos - base;
    vec4 sum = vec4(0.0);
    float total = 0.0;
    for (int j = -1; j <= 2; j++) {
        for (int i = -1; i <= 2; i++) {
            float w = weight(float(i) - f.x) * weight(float(j) - f.y);
            sum += texture2D(uTexture, (base + vec2(float(i), float(j)) + 0.5) * px) * w;
            total += w;
        }
    }
    gl_FragColor = sum / total;
}

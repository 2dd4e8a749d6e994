// Sharp bilinear: scales by whole pixels with nearest sampling and blends only across pixel
// borders, so large scales stay crisp without uneven pixel widths.
precision mediump float;
uniform sampler2D uTexture;
uniform vec2 uTextureSize;
uniform vec2 uOutputSize;
uniform float sharpness;
varying vec2 vTexCoord;

void main() {
    vec2 texel = vTexCoord * uTextureSize;
    vec2 scale = max(floor(uOutputSize / uTextureSize), vec2(1.0));
    vec2 base = floor(texel - 0.5) + 0.5;
    vec2 f = texel - base;
    vec2 region = 0.5 - 0.5 / (scale * (0.5 + sharpness));
    vec2 mixed = clamp((f - region) / (1.0 - 2.0 * region), 0.0, 1.0);
    gl_FragColor = texture2D(uTexture, (base + mixed) / uTextureSize);
}

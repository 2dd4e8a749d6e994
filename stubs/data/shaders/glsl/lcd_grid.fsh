// LCD grid: draws the gaps between the pixels of a handheld screen.
precision mediump float;
uniform sampler2D uTexture;
uniform vec2 uTextureSize;
uniform float grid;
varying vec2 vTexCoord;

void main() {
    vec4 color = texture2D(uTexture, vTexCoord);
    vec2 f = fract(vTexCoord * uTextureSize);
    float edge = max(step(0.85, f.x), step(0.85, f.y));
    gl_FragColor = vec4(color.rgb * (1.0 - grid * edge), color.a);
}

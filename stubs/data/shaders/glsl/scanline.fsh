// Scanlines: darkens every other output line of each source line by the given intensity.
precision mediump float;
uniform sampler2D uTexture;
uniform vec2 uTextureSize;
uniform float intensity;
varying vec2 vTexCoord;

void main() {
    vec4 color = texture2D(uTexture, vTexCoord);
    float line = fract(vTexCoord.y * uTextureSize.y);
    float dark = 1.0 - intensity * step(0.5, line);
    gl_FragColor = vec4(color.rgb * dark, color.a);
}

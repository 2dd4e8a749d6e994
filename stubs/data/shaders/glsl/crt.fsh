// CRT: bends the picture like a curved tube, adds soft scanlines and darkens the corners.
precision mediump float;
uniform sampler2D uTexture;
uniform vec2 uTextureSize;
uniform float curvature;
uniform float scanline;
uniform float vignette;
varying vec2 vTexCoord;

void main() {
    vec2 uv = vTexCoord * 2.0 - 1.0;
    uv *= 1.0 + curvature * 0.25 * dot(uv, uv);
    vec2 coord = uv * 0.5 + 0.5;
    if (coord.x < 0.0 || coord.x > 1.0 || coord.y < 0.0 || coord.y > 1.0) {
        gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);
        return;
    }
    vec3 color = texture2D(uTexture, coord).rgb;
    float s = sin(coord.y * uTextureSize.y * 3.14159265);
    color *= 1.0 - scanline * (1.0 - s * s);
    color *= 1.0 - vignette * dot(uv, uv) * 0.5;
    gl_FragColor = vec4(color, 1.0);
}

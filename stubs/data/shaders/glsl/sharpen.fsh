// Sharpen: unsharp mask over the four direct neighbours.
precision mediump float;
uniform sampler2D uTexture;
uniform vec2 uTextureSize;
uniform float amount;
varying vec2 vTexCoord;

void main() {
    vec2 px = 1.0 / uTextureSize;
    vec4 c = texture2D(uTexture, vTexCoord);
    vec4 n = texture2D(uTexture, vTexCoord + vec2(0.0, -px.y))
           + texture2D(uTexture, vTexCoord + vec2(0.0, px.y))
           + texture2D(uTexture, vTexCoord + vec2(-px.x, 0.0))
           + texture2D(uTexture, vTexCoord + vec2(px.x, 0.0));
    gl_FragColor = vec4(clamp(c.rgb + (c.rgb * 4.0 - n.rgb) * amount * 0.5, 0.0, 1.0), c.a);
}

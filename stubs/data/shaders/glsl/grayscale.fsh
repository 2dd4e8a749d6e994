// Grayscale: mixes the colour toward its luma by amount.
precision mediump float;
uniform sampler2D uTexture;
uniform float amount;
varying vec2 vTexCoord;

void main() {
    vec4 color = texture2D(uTexture, vTexCoord);
    float luma = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    gl_FragColor = vec4(mix(color.rgb, vec3(luma), amount), color.a);
}

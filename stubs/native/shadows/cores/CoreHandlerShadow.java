// Stand-in helper for the emulator core shadows: the handler objects' shadows are attached to the shadow of the EmulatorCore that owns them.
package shadows.cores;

/** Implemented by the shadows of EmulatorCore's handler classes. */
interface CoreHandlerShadow {
    void attach(ShadowEmulatorCore core);
}

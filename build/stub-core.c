/* An empty emulator core: the build compiles it into every core file named in
   stubs/data/emu/core_files.json (target/stub-cores), so that System.load of a core file works
   on this machine; the engines themselves are the Robolectric shadows in stubs/native/shadows/cores. */

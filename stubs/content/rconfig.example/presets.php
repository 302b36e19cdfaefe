{"presets":["neon","retro"]}

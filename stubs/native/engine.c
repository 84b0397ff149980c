/*
 * Stand-in for the SDK's two native libraries. The build compiles this file under both names that
 * NativeLibLoader loads, so that the load really happens; the engine's work is done by the Java
 * stand-in NativeBridge.
 */
int risk_engine_loaded(void) {
    return 1;
}

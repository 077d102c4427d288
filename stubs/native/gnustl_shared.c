/*
 * Stand-in for the NDK's C++ runtime, libgnustl_shared.so, which Eyester.onCreate loads before
 * the filter renderer. Nothing here uses C++, so the library is empty: it only lets the load
 * succeed.
 */

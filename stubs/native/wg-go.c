/* Stand-in for the WireGuard engine library (wireguard-go, libwg-go.so): an empty native
   library so System.loadLibrary("wg-go") succeeds; the engine calls live in GoBackend. */

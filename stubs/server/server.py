# Stand-in for the app's back-end: entry point, `python3 stubs/server/server.py [--port N]` (default $CHEEKY_PORT or 8180).
import os, sys
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import core, accounts, social, calls  # noqa: F401 (each registers its routes)

if __name__ == '__main__':
    args = sys.argv[1:]
    port = int(args[args.index('--port') + 1]) if '--port' in args else int(os.environ.get('CHEEKY_PORT') or 8180)
    core.serve(port)

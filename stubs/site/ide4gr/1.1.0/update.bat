# Sample update script for the cmd.exe stand-in, which runs it with sh: the batch file's work from its
# arguments (process id, temp folder, program folder, backup folder, temp parent).
while kill -0 "$1" 2>/dev/null; do sleep 1; done
cp -R "$2"/. "$3"/
rm -rf "$5"

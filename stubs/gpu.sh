#!/bin/sh
# Stand-in for the device's GPU files (an Adreno's /sys/class/kgsl/kgsl-3d0: gpubusy, gpuclk,
# max_gpuclk), not the device's own. Runs the command it is given; when GPU is set
# (BUSY,TOTAL,CLOCK_HZ,MAX_HZ), it runs it in a mount namespace of its own, where /sys/class holds
# its usual entries plus an empty, writable kgsl/kgsl-3d0 for the start to fill (needs root).
[ -z "$GPU" ] && exec "$@"
# All of /sys is bound here too, so the entries' relative links keep working.
sys=$(mktemp -d)
unshare -m sh -c 'mount --bind /sys "$0" && mount -t tmpfs tmpfs /sys/class &&
    ln -s "$0"/class/* /sys/class/ && mkdir -p /sys/class/kgsl/kgsl-3d0 && exec "$@"' "$sys" "$@"
status=$?
rmdir "$sys"
exit $status

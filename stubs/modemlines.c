/*
 * Stand-in for the modem lines of a serial port, for pseudo-terminals; loaded with LD_PRELOAD
 * by stubs/serial-ports. A pty has no modem lines: TIOCMGET, TIOCMSET, TIOCMBIS and TIOCMBIC
 * fail on it with ENOTTY, and jSSC then sets no parameters. Only where the real call failed so,
 * this answers them itself, keeping the line bits of each descriptor; every other call passes
 * through. Build: gcc -shared -fPIC -o modemlines.so modemlines.c -ldl
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <stdarg.h>
#include <sys/ioctl.h>

#define MAX_FD 4096

static int lines[MAX_FD];

int ioctl(int fd, unsigned long request, ...)
{
	static int (*real_ioctl)(int, unsigned long, void *);
	va_list ap;
	void *arg;
	int *bits;
	int r;

	va_start(ap, request);
	arg = va_arg(ap, void *);
	va_end(ap);
	if (!real_ioctl)
		real_ioctl = (int (*)(int, unsigned long, void *))dlsym(RTLD_NEXT, "ioctl");
	r = real_ioctl(fd, request, arg);
	if (r != -1 || errno != ENOTTY || fd < 0 || fd >= MAX_FD)
		return r;
	bits = arg;
	switch (request) {
	case TIOCMGET:
		*bits = lines[fd];
		return 0;
	case TIOCMSET:
		lines[fd] = *bits;
		return 0;
	case TIOCMBIS:
		lines[fd] |= *bits;
		return 0;
	case TIOCMBIC:
		lines[fd] &= ~*bits;
		return 0;
	}
	return r;
}

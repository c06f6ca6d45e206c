// Stand-in for the PCMM module on the far end of a serial line (there is no device here).
// Run: java stubs/PcmmModule.java LOCK NAME
// Reads the line on standard input and answers on standard output: 'L' locks it; 'l' or 'u'
// followed by four bytes, most significant first, unlocks it and answers '1' when they equal
// LOCK, else answers '0' and stays locked; 'I' while unlocked answers NAME and '\n'; other
// bytes are ignored.
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

public class PcmmModule {

	public static void main(String[] args) throws IOException {
		int lock = (int) Long.parseLong(args[0]);
		byte name[] = (args[1] + "\n").getBytes();
		InputStream in = System.in;
		PrintStream out = System.out;
		boolean unlocked = false;
		System.err.println("PcmmModule ready");
		int b;
		while ((b = in.read()) != -1) {
			if (b == 'L') {
				unlocked = false;
			} else if (b == 'l' || b == 'u') {
				int value = 0;
				for (int i = 0; i < 4; i++) {
					int c = in.read();
					if (c == -1) {
						return;
					}
					value = value << 8 | c;
				}
				unlocked = value == lock;
				out.write(unlocked ? '1' : '0');
			} else if (b == 'I' && unlocked) {
				out.write(name);
			}
			out.flush();
		}
	}
}

/*
 * Shows the caller's steps: get the manager with a console control, print the port list, and
 * search. If the search succeeds, it starts a VERSION receive, sends 'I', polls until the wait
 * ends, prints the parsed name and then closes through the manager.
 */
package com.zalvadex.serial;

/**
 * The caller's part: list the ports, find the module, read its name, close.
 */
public class Example 
{
	public static void main(String[] args) throws Exception 
	{
		ISerialControl control = new ISerialControl() 
		{
			public void setText(String text) 
			{
				System.out.println("control: " + text);
			}

			public void changePCMMState(boolean isPCMMConnected) 
			{
				System.out.println("control: PCMM connected = " + isPCMMConnected);
			}
		};
		ConnectionManager cm = ConnectionManager.getInstance(ConnectionManager.LINUX, control);
		System.out.print("ports:\n" + cm.portList());

		ISerialConnection sc = cm.testPCMMConected();
		if (sc == null) 
		{
			System.out.println("no module found");
			return;
		}
		System.out.println("found on " + cm.portFound.getName());

		// The receive is armed before 'I' goes out, the same order every test uses.
		sc.startReceive(ISerialConnection.ReceiveMode.VERSION);
		sc.getOs().write('I');
		while (sc.isWaitForData()) 
		{
			Thread.sleep(5);
		}
		System.out.println("name: " + ((SerialConnection) sc).getVersion());
		cm.close(sc);
	}
}

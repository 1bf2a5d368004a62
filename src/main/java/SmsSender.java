import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender 
{
	private String[] messageParts;
    private final String resourcePath = "/sms.txt";
	private boolean sent = false;
	
	public SmsSender()
    {
        messageParts = readLines(resourcePath);
    }
	
	public boolean isSent()
	{
		return sent;
	}
	
	public void send()
	{
		MessageConnection mc = null;
		
		try
        {
			String destination = "sms://"+messageParts[0];
			mc = (MessageConnection)Connector.open(destination);
            TextMessage tm = (TextMessage)mc.newMessage(MessageConnection.TEXT_MESSAGE);
            tm.setAddress(destination);
            tm.setPayloadText(messageParts[1]);
            mc.send(tm);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	sent = false;
        	if(mc != null)
        	{
        		try
        		{
        			mc.close();
        		}
        		catch (Exception ce)
        		{
        			ce.printStackTrace();
        		}
        	}
        	return;
        }
		
		// sent becomes true only when the message went out and the connection then closed without
		// error.
		if(mc != null)
		{
			try 
			{
				mc.close();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				sent = false;
				return;
			}
			sent = true;
		}
		else
		{
			sent = false;
		}
		
	}
	
	private String[] readLines(String resource)
    {
		final int chunk = 64;
		StringBuffer stringBuffer = new StringBuffer(8 * chunk);
        char[] charBuffer = new char[chunk];
 
        Vector allLines = new Vector();
        int size = 0;
        try
        {
            InputStreamReader isr = new InputStreamReader(getClass().getResourceAsStream(resource), "UTF-8");
             
            // Reads in 64-char chunks until end of stream; if opening or reading fails, the
            // exception is printed and whatever text was gathered is still split.
            while((size = isr.read(charBuffer, 0, charBuffer.length)) != -1)
                stringBuffer.append(charBuffer, 0, size);

            isr.close();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        } 
         
        String text = stringBuffer.toString();
        int lineStart = 0;
        int textLength = text.length();
         
        // Only text followed by '\n' becomes a line, so a final line with no newline after it is
        // dropped.
        for(int i = 0; i < textLength; i++)
        {
            if(text.charAt(i) != '\n') continue;

            // Drops the character before '\n' (the '\r' of a CRLF line end)
            allLines.addElement( text.substring(lineStart, i-1) );

            lineStart = i + 1;
        }

        String[] stringArray = new String[allLines.size()];
        allLines.copyInto(stringArray);
        return stringArray;
    }
}

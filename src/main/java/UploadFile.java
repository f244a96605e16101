/*
 * Uploads a recorded voice buffer to a server script as multipart/form-data POSTs on a thread the
 * constructor starts. run calls uploading, which reports the result through Messages.statusUpload
 * and the RPApplet's errorSession or successSession. Whether Messages.VoiceUrlContext is null
 * picks the mode, and both uploadVoiceMsg and getPostedDataInputStream test it. With no context
 * the buffer goes in Messages.BlockSize pieces tagged CREATE, then APPEND, with the last also
 * marked ENDING, and each needs an ACCEPTED reply before the next is sent; otherwise the whole
 * buffer goes in one request. fileHead builds the form fields and newGetPostedDataInputStream
 * performs every HTTP exchange.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.StringTokenizer;

//---------------------------------------------------------
//       UploadFile class
//---------------------------------------------------------

class UploadFile implements Runnable {
    Thread uploadThread;
    RPApplet protocol;
    DataLine voiceBuffer;

    /**
     * Returns true on failure, not on success.
     */
    private boolean uploadVoiceMsg() {
        return Messages.VoiceUrlContext == null ? newUploadVoiceMsg() : oldUploadVoiceMsg();
    }

    /**
     * Posts head, the optional add bytes, len voice bytes from start and the closing boundary, and
     * returns the response stream, or null if the URL is malformed or the connection fails.
     */
    private InputStream newGetPostedDataInputStream(String head, int start, int len, byte[] add, boolean voice) {
        InputStream input = null;
        URLConnection connection = null;
        try {
            URL url = new URL(Messages.ScriptUrl);
            connection = url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + Messages.Boundary);
            OutputStream output;
            try {
                output = connection.getOutputStream();
                // The leading CRLF ends the file bytes before the final boundary, whose trailing
                // -- closes the multipart body.
                String foot = "" + Messages.CRLF + "--" + Messages.Boundary + "--" + Messages.CRLF;
                output.write(head.getBytes());
                if (add != null) output.write(add, 0, add.length);
                if (voice) output.write(voiceBuffer.getBuffer(start, len));
                output.write(foot.getBytes());
                output.flush();
                output.close();
                output = null;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            input = connection.getInputStream();
        } catch (MalformedURLException ex) {
            System.out.println("MalformedURLException");
        } catch (IOException ex) {
            System.out.println("IOException");
        } catch (IndexOutOfBoundsException ex) {
            System.out.println("IndexOutOfBoundsException: ");
            ex.printStackTrace(System.out);
        }
        return input;
    }

    public UploadFile(RPApplet protocol, DataLine dline) {
        this.protocol = protocol;
        voiceBuffer = dline;
        // Starting the thread here means creating an UploadFile begins the upload; the fields are
        // set first so run sees them.
        uploadThread = new Thread(this);
        uploadThread.start();
    }

    private boolean newUploadVoiceMsg() {
        boolean error = false;
        String answer = "";
        DataInputStream bufIn = null;
        try {
            int i = 0;
            int newStart = 0;
            int length = voiceBuffer.size();
            System.out.println("uploadVoiceMsg: voiceBuffer size = " + length);
            int block = 0;
            System.out.println("count of block is " + length / Messages.BlockSize);
            // Example with BlockSize 10000 and 25000 bytes: blocks 0, 1 and 2 start at 0, 10000
            // and 20000, carry 10000, 10000 and 5000 bytes, and show 0, 40 and 80 percent. An
            // empty buffer skips the loop and reports success.
            while (i < length) {
                int per = (100 * i) / length;
                protocol.setStatus(Messages.msg6, Messages.Uploading);
                protocol.setProgressIndicator(per);
                String action = i == 0 ? "CREATE" : "APPEND";
                String preMsg = "--" + Messages.Boundary + Messages.CRLF + "Content-Disposition: form-data; name=\"ACTION\"" + Messages.CRLF + Messages.CRLF + action + Messages.CRLF + "--" + Messages.Boundary + Messages.CRLF + "Content-Disposition: form-data; name=\"USERDIR\"" + Messages.CRLF + Messages.CRLF + Messages.UserServerFolder + Messages.CRLF;
                // (length - 1) / BlockSize is the last block's index, 2 in the example above, so
                // only that request carries ENDING, including when length is an exact multiple of
                // BlockSize.
                if (block == (length - 1) / Messages.BlockSize) {
                    System.out.println("sending ended block ");
                    preMsg = preMsg + "--" + Messages.Boundary + Messages.CRLF + "Content-Disposition: form-data; name=\"ENDING\"" + Messages.CRLF + Messages.CRLF + "true" + Messages.CRLF;
                }
                else System.out.println("sending block is " + block);
                String fileHead = fileHead(preMsg);
                int blockSize = Math.min(length - i, Messages.BlockSize);
                // A null stream from a failed connection makes the first read throw, which the
                // outer catch turns into an error result.
                bufIn = new DataInputStream(getPostedDataInputStream(fileHead, i, blockSize, null, true));
                BufferedReader in = new BufferedReader(new InputStreamReader(bufIn));
                block++;
                i += blockSize;
                String text = bufIn.readLine();
                String answerClear = text != null ? text.trim() : "";
                System.out.println("ANSWER = \"" + answerClear + "\"");
                // Only the first line, in the form answer;lastFrames, is parsed; lines already
                // available after it are just printed.
                while (bufIn.available() > 0)
                    System.out.println(bufIn.readLine());
                String strLastFrames = "";
                answer = "";
                try {
                    // With no ';', reading tmp[1] throws after answer is set and is swallowed,
                    // leaving strLastFrames empty; an empty line leaves answer empty, which fails
                    // the check below.
                    String[] tmp = split(answerClear, ";");
                    if (tmp[0] != null) answer = tmp[0].trim();
                    if (tmp[1] != null) strLastFrames = tmp[1].trim();
                } catch (Throwable th) {
                }
                // Any other reply stops at once with true, so later blocks are never sent.
                if (!(answer.equals("ACCEPTED"))) {
                    bufIn.close();
                    bufIn = null;
                    return true;
                }
                bufIn.close();
                bufIn = null;
                if (strLastFrames != null) protocol.setStatus(Messages.msg20, strLastFrames);
            }
        } catch (Exception ex) {
            System.out.println("Exception at uploading " + ex);
            ex.printStackTrace();
            error = true;
        }
        return error;
    }

    /**
     * StringTokenizer drops empty fields between adjacent delimiters and gives a zero-length array
     * for empty input.
     */
    private String[] split(String s, String delim) {
        String res[] = new String[0];
        StringTokenizer tt = new StringTokenizer(s, delim);
        res = new String[tt.countTokens()];
        int n = 0;
        while (tt.hasMoreTokens())
            res[n++] = tt.nextToken();
        return res;
    }

    /**
     * Adds one part per Messages.post entry in enumeration order, then the USERFILE part header
     * ending in a blank line, so the bytes written next become the file content.
     */
    private String fileHead(String preMsg) {
        Enumeration keys = Messages.post.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            preMsg = preMsg + "--" + Messages.Boundary + Messages.CRLF + "Content-Disposition: form-data; name=\"" + key + "\"" + Messages.CRLF + Messages.CRLF + Messages.post.get(key) + Messages.CRLF;
        }
        return preMsg + "--" + Messages.Boundary + Messages.CRLF + "Content-Disposition: form-data; name=\"USERFILE\"; filename=" + "\"" + Messages.VoiceUrlSpec + "\"" + Messages.CRLF + "Content-Type: application/octet-stream" + Messages.CRLF + Messages.CRLF;
    }

    // the old upload: the whole recording in one request, with no ACTION
    private InputStream oldGetPostedDataInputStream() {
        // Sends only USERDIR and the Messages.post fields, with the whole buffer from offset 0 as
        // the file.
        String preMsg = "--" + Messages.Boundary + Messages.CRLF + "Content-Disposition: form-data; name=\"USERDIR\"" + Messages.CRLF + Messages.CRLF + Messages.UserServerFolder + Messages.CRLF;
        return newGetPostedDataInputStream(fileHead(preMsg), 0, voiceBuffer.size(), null, true);
    }

    private void uploading() {
        boolean error;
        error = uploadVoiceMsg();
        if (error) {
            Messages.statusUpload = "Error";
            protocol.errorSession();
        }
        else {
            Messages.statusUpload = "Ok";
            protocol.successSession();
        }
    }

    private boolean oldUploadVoiceMsg() {
        boolean error = false;
        String answer = "";
        DataInputStream bufIn = null;
        try {
            // With VoiceUrlContext set, getPostedDataInputStream ignores these arguments and sends
            // the whole buffer via oldGetPostedDataInputStream; a null reply line throws below and
            // counts as an error.
            bufIn = new DataInputStream(getPostedDataInputStream("", 0, 0, null, true));
            BufferedReader in = new BufferedReader(new InputStreamReader(bufIn));
            String text = in.readLine();
            System.out.println(text);
            if (!(text.equals("ACCEPTED"))) {
                bufIn.close();
                bufIn = null;
                return true;
            }
            bufIn.close();
            bufIn = null;
        } catch (Exception ex) {
            System.out.println("Exception at uploadVoiceMsg");
            ex.printStackTrace();
            error = true;
        }
        return error;
    }

    public void run() {
        uploading();
    }

    private InputStream getPostedDataInputStream(String head, int start, int len, byte[] add, boolean voice) {
        return Messages.VoiceUrlContext == null ? newGetPostedDataInputStream(head, start, len, add, voice) : oldGetPostedDataInputStream();
    }
}

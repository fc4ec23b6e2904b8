import java.io.IOException;
import java.util.*;
import javax.microedition.lcdui.*;

public class Downloader {
	static String fetch(String host, String path) throws IOException {
		return null;
	}
	static String readResource(String path) {
		return null;
	}
}

import java.util.*;
import javax.microedition.lcdui.*;

public class Part {

}

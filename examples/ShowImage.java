/*
 * Decodes the picture file named by the first argument and renders it into half-block cells that
 * fit the column and row budget, which is 80 by 24 unless both are given. It then prints each cell
 * as 24-bit ANSI colour escapes followed by the cell's character. A usage error exits with status
 * 2 and a decode failure with status 1.
 */
import com.googlecode.lanterna.TextCharacter;
import com.googlecode.lanterna.TextColor;
import com.googlecode.lanterna.graphics.BasicTextImage;
import com.googlecode.lanterna.graphics.HalfBlockImageRenderer;
import com.googlecode.lanterna.graphics.ImageDecoder;
import com.googlecode.lanterna.graphics.RawImage;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Shows an image in a terminal with 24-bit colours:
 * {@code java -cp target/classes examples/ShowImage.java PICTURE [COLUMNS ROWS]} (80 x 24 by default).
 */
public class ShowImage {
    public static void main(String[] args) throws IOException {
        if(args.length != 1 && args.length != 3) {
            System.err.println("Usage: java -cp target/classes examples/ShowImage.java PICTURE [COLUMNS ROWS]");
            System.exit(2);
        }
        int columns = args.length == 3 ? Integer.parseInt(args[1]) : 80;
        int rows = args.length == 3 ? Integer.parseInt(args[2]) : 24;
        RawImage image;
        try {
            image = ImageDecoder.decodeFile(new File(args[0]));
        } catch(IOException e) {
            System.err.println(e.getMessage());
            System.exit(1);
            // System.exit never returns, but this return lets the compiler treat image as
            // definitely assigned below.
            return;
        }
        // A null background makes transparent pixels blend onto black.
        BasicTextImage cells = HalfBlockImageRenderer.render(image, columns, rows, null);
        // UTF-8 keeps the block character intact whatever the platform charset is. Autoflush is
        // off, so nothing is guaranteed out until the flush at the end.
        PrintStream out = new PrintStream(System.out, false, "UTF-8");
        for(int row = 0; row < cells.getRows(); row++) {
            StringBuilder line = new StringBuilder();
            for(int column = 0; column < cells.getColumns(); column++) {
                TextCharacter cell = cells.getCharacterAt(column, row);
                // For example, a foreground of red 255, green 128, blue 0 becomes
                // ESC[38;2;255;128;0m, and code 48 does the same for the background.
                line.append(ansi(38, cell.getForegroundColor())).append(ansi(48, cell.getBackgroundColor()))
                    .append(cell.getCharacter());
            }
            // The reset stops the last cell's colours from carrying into later output.
            out.println(line.append("\u001b[0m"));
        }
        out.flush();
    }

    private static String ansi(int code, TextColor color) {
        return "\u001b[" + code + ";2;" + color.getRed() + ";" + color.getGreen() + ";" + color.getBlue() + "m";
    }
}

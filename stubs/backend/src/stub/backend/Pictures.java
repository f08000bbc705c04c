// Stand-in for the pictures the utility's web services serve: the captcha image of the outage
// report form, drawn from its code, and the icons of the My Account menu.
package stub.backend;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

final class Pictures {

    private Pictures() {
    }

    /** The code in large letters, each a little turned, over a few stray lines. */
    static byte[] captcha(String code) throws IOException {
        BufferedImage image = new BufferedImage(180, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = start(image, new Color(0xEEEEEE));
        Random random = new Random(code.hashCode());
        g.setColor(Color.GRAY);
        for (int i = 0; i < 6; i++) {
            g.drawLine(random.nextInt(180), random.nextInt(50), random.nextInt(180), random.nextInt(50));
        }
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 30));
        g.setColor(new Color(0x203060));
        for (int i = 0; i < code.length(); i++) {
            double angle = (random.nextDouble() - 0.5) / 2;
            g.rotate(angle, 20 + i * 27, 25);
            g.drawString(code.substring(i, i + 1), 10 + i * 27, 36);
            g.rotate(-angle, 20 + i * 27, 25);
        }
        return png(image);
    }

    /** A round badge in a colour of its own with the name's first letter. */
    static byte[] icon(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = start(image, null);
        g.setColor(Color.getHSBColor((name.hashCode() & 0xFF) / 255f, 0.6f, 0.7f));
        g.fillOval(2, 2, 60, 60);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 34));
        g.drawString(name.substring(0, 1).toUpperCase(), 20, 44);
        return png(image);
    }

    private static Graphics2D start(BufferedImage image, Color background) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (background != null) {
            g.setColor(background);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
        }
        return g;
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}

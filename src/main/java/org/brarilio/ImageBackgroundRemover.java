/*
 * Command-line tool that reads an image, passes it through ImageUtils.removeBackground and writes
 * the result. The first two entries from AppArgs.getAll(null) are the input and output paths;
 * fewer than two entries or a missing input exits with -1.
 */
package org.brarilio;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.brarilio.misc.AppArgs;
import org.brarilio.tools.commons.ImageUtils;

public class ImageBackgroundRemover
{
    public static void main(String[] args) throws IOException
    {
        System.out.println("PDF24 Image Background Remover");
        System.out.println();

        Helper.setEmptyAccessibilityProvider();
        Helper.fixCmdLineArgsEnc(args);

        AppArgs appArgs = new AppArgs(args);
        List<AppArgs.Element> files = appArgs.getAll(null);
        if (files.size() < 2)
        {
            System.err.println("Command line error");
            System.exit(-1);
        }
        File input = new File(files.get(0).getValue());
        if (!input.exists())
        {
            System.err.println("Input file does not exist");
            System.exit(-1);
        }
        File output = new File(files.get(1).getValue());
        BufferedImage image = ImageIO.read(input);
        image = ImageUtils.removeBackground(image);
        // The output format is the lowercased output extension, so "cut.PNG" is written with the
        // ImageIO format name "png".
        String ext = FilenameUtils.getExtension(output.getPath()).toLowerCase();
        ImageIO.write(image,ext,output);
    }
}

/*
 * Command-line tool that measures an image's skew with ImageDeskew, rotates it back when the angle
 * is within a limit, and writes it in the format named by the output extension. The maxSkewAngle
 * option, default 15, sets that limit; the first two path entries are input and output, and a
 * missing input exits with -1.
 */
package org.brarilio;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.brarilio.misc.AppArgs;
import org.brarilio.tools.commons.ImageDeskew;
import org.brarilio.tools.commons.ImageUtils;

public class ImageDeskewer
{
    public static void main(String[] args) throws IOException
    {
        System.out.println("PDF24 Image Deskew");
        System.out.println();

        Helper.setEmptyAccessibilityProvider();
        Helper.fixCmdLineArgsEnc(args);

        AppArgs appArgs = new AppArgs(args);
        // Read before the paths are collected; a measured angle beyond this limit in either
        // direction leaves the image unrotated.
        double maxSkewAngle = appArgs.get("maxSkewAngle").setDefaultValue(15).getValueDouble();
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
        ImageDeskew deskew = new ImageDeskew(image);
        double skewAngle = deskew.getSkewAngle();
        System.out.println("Skew angle is: " + skewAngle);
        // Zero skew and angles beyond the limit both leave the image as read, and it is still
        // written out. Otherwise it is rotated by the negated angle: a skew of 2.5 becomes a
        // rotation of -2.5, while -20 is skipped under the default limit of 15.
        if (skewAngle != 0.0)
        {
            if (Math.abs(skewAngle) > maxSkewAngle)
            {
                System.out.println("Skew angle to large: " + skewAngle);
            }
            else
            {
                image = ImageUtils.rotateImage(image, -skewAngle);
            }
        }
        String ext = FilenameUtils.getExtension(output.getPath()).toLowerCase();
        ImageIO.write(image,ext,output);
    }
}

/*
 * Declares how the image export module measures a molecule's image and draws a molecule or
 * document onto a Graphics2D, each call set up by an option string.
 */
package beldetia.marvin.io.formats.image;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.MolImageSize;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Graphics2D;

/**
 * The image calls of the image export module.
 */
public interface ImageExportIface {

    MolImageSize getImageSize(Molecule mol, String options) throws MolExportException;

    /**
     * SaveImageTool's drawMolecule options take the form
     * "w<width>,h<height>,scale<scale>,#aarrggbb".
     */
    void drawMolecule(Graphics2D g, Molecule mol, String options) throws MolExportException;

    void drawDocument(Graphics2D g, MDocument doc, String options) throws MolExportException;
}

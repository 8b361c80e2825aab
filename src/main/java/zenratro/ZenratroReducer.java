/*
 * Assembles one tile per key from its pieces. setup reads the tile size, the fill value and the
 * image format from the job configuration once per task. reduce starts each tile full of the fill
 * value, copies every piece's slices in at that piece's offsets, encodes the tile with ImageIO,
 * and emits it under the same key. reduce also adds the key's x, y and z corner to three counters
 * and counts the tile.
 */
package zenratro;

import ij.ImageStack;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class ZenratroReducer extends Reducer<Text, ZenratroMR.ImageAndOffsetInTile, Text, BytesWritable> {
    // sums of the tile corners and the tile count, read by the driver for avgCoords
    public enum COORDS_COUNTER {X, Y, Z, TOTAL_TILES}

    private int tileWidth;
    private int tileHeight;
    private int tileDepth;
    private short emptyVoxelValue;
    private String outputFileFormat;

    protected void setup(Context context) {
        Configuration conf = context.getConfiguration();
        // tileDim is "width,height,depth", for example "4,4,2".
        String[] tileDimInfo = conf.get("tileDim").split(",");
        tileWidth = Integer.parseInt(tileDimInfo[0]);
        tileHeight = Integer.parseInt(tileDimInfo[1]);
        tileDepth = Integer.parseInt(tileDimInfo[2]);
        // The fill value must parse as a signed short, in the range -32768 to 32767.
        emptyVoxelValue = Short.parseShort(conf.get("emptyVoxelValue"));
        outputFileFormat = conf.get("output-file-format");
    }

    // pastes every piece of the tile at its offsets and writes the tile as one image
    protected void reduce(Text key, Iterable<ZenratroMR.ImageAndOffsetInTile> pieces, Context context)
            throws IOException, InterruptedException {
        // z slices one below another: tileWidth wide, tileHeight*tileDepth high
        BufferedImage tile = new BufferedImage(tileWidth, tileHeight * tileDepth, BufferedImage.TYPE_USHORT_GRAY);
        // The returned array backs the image, so writing into voxels changes the tile pixels
        // directly.
        short[] voxels = ((DataBufferUShort) tile.getRaster().getDataBuffer()).getData();
        // The fill comes before any piece is pasted, so voxels that no piece covers keep
        // emptyVoxelValue.
        Arrays.fill(voxels, emptyVoxelValue);
        for (ZenratroMR.ImageAndOffsetInTile piece : pieces) {
            // copyBytes returns exactly the valid bytes, which the TIFF decoder needs.
            ImageStack stack = ZenratroHelper.BytesToImage(piece.getImageBytes().copyBytes()).getStack();
            int width = stack.getWidth();
            int offsetX = piece.getOffsetX().get();
            int offsetY = piece.getOffsetY().get();
            int offsetZ = piece.getOffsetZ().get();
            for (int z = 0; z < stack.getSize(); z++) {
                // ImageJ numbers stack slices from 1.
                short[] pixels = (short[]) stack.getPixels(z + 1);
                // Each row of a piece lands at row (offsetZ + z) * tileHeight + offsetY + y of the
                // tall image, shifted offsetX to the right. For example, with a 4x4x2 tile and
                // offsets (2,1,1), row 0 of slice 0 starts at ((1 * 4) + 1 + 0) * 4 + 2 = 22.
                // Where pieces overlap, the one pasted later wins.
                for (int y = 0; y < stack.getHeight(); y++)
                    System.arraycopy(pixels, y * width, voxels,
                            ((offsetZ + z) * tileHeight + offsetY + y) * tileWidth + offsetX, width);
            }
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The format name comes from output-file-format; the tests read the tiles back as png.
        ImageIO.write(tile, outputFileFormat, output);
        context.write(key, new BytesWritable(output.toByteArray()));

        // The key is "x_y_z", for example "8_0_2". The counters hold running sums of these
        // corners, so dividing each sum by TOTAL_TILES gives the mean tile corner.
        String[] corner = key.toString().split("_");
        context.getCounter(COORDS_COUNTER.X).increment(Long.parseLong(corner[0]));
        context.getCounter(COORDS_COUNTER.Y).increment(Long.parseLong(corner[1]));
        context.getCounter(COORDS_COUNTER.Z).increment(Long.parseLong(corner[2]));
        context.getCounter(COORDS_COUNTER.TOTAL_TILES).increment(1);
    }
}

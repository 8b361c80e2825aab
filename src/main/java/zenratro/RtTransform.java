package zenratro;

import PerformLinearTransform.PerformLinearTransform_2;

import com.mathworks.toolbox.javabuilder.MWClassID;
import com.mathworks.toolbox.javabuilder.MWException;
import com.mathworks.toolbox.javabuilder.MWNumericArray;

import ij.ImagePlus;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.hadoop.io.BytesWritable;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class RtTransform {
	
	private static final Logger logger = LogManager.getLogger(RtTransform.class);
	// all the different transformation types
	public enum transformationType {TRANSLATION, AFFINE, ROTATION, RIGID, IDENTITY}
	
	/**
	 * applies the identity operation. this simply converts the stack into
	 * the resulting tile.
	 */
	public static ImagePlus identity(BytesWritable stack, int stackId, 
			double[] coordinates, double[][] T, short emptyVoxelValue)
					throws MWException{
		
		logger.info("RUNNING IDENTITY");
		
		try {
			// T and coordinates are left untouched.
			return ZenratroHelper.BytesToImage(stack.copyBytes());
		} catch (IOException e) {
			throw new MWException("Cannot create ImagePlus from given BytesWritable: " + e);
		}
	}
	
	/** 
	 * applies the translation operation. this simply goes through and 
	 * applies the T values to the coordinates and outputs the same stack.
	 */	
	public static ImagePlus translation(BytesWritable stack, int stackId, double[] coordinates, 
			double[][] T, short emptyVoxelValue) throws MWException{
		
		logger.info("RUNNING TRANSLATION");
		
		// shift each coordinate by its rounded translation value
		for (int i = 0; i < coordinates.length; i++) {
			// Shifts are rounded to whole voxels, so 2.5 gives 3 and -2.5 gives -2. T's row needs
			// at least as many entries as coordinates.
			int shift = (int) Math.round(T[stackId][i]);
			coordinates[i] += shift;
		}
		
		try {
			return ZenratroHelper.BytesToImage(stack.copyBytes());
		} catch (IOException e) {
			throw new MWException("Cannot create ImagePlus from given BytesWritable: " + e);
		}
		
	}

	/**
	 * this is a wrapper for the linear transform function which accepts 
	 * a stack and its associated transformation, then 
	 * translates, rotates, and resizes the image as necessary.
	 */
	public static ImagePlus affine(BytesWritable stack, int stackId, 
			double[] coordinates, double[][] T, short emptyVoxelValue) 
					throws MWException {
		logger.info("RUNNING AFFINE");
		return(linearTransform(stack, stackId, coordinates, T, emptyVoxelValue));
	}
	
	/**
	 * this is a wrapper for the linear transform function which accepts 
	 * a stack and its associated transformation, then 
	 * translates, rotates, and resizes the image as necessary.
	 */
	public static ImagePlus rigid(BytesWritable stack, int stackId, 
			double[] coordinates, double[][] T, short emptyVoxelValue) 
					throws MWException {
		
		logger.info("RUNNING RIGID");
		
		return(linearTransform(stack, stackId, coordinates, T, emptyVoxelValue));
	}
	
	/**
	 * this is a wrapper for the linear transform function which accepts 
	 * a stack and its associated transformation, then 
	 * translates, rotates, and resizes the image as necessary.
	 */
	public static ImagePlus rotation(BytesWritable stack, int stackId, 
			double[] coordinates, double[][] T, short emptyVoxelValue) 
					throws MWException {
		
		logger.info("RUNNING ROTATION");
		
		return(linearTransform(stack, stackId, coordinates, T, emptyVoxelValue));
	}
	
	/**
	 * applies the linear transform stored in row stackId of T to the stack,
	 * updating the coordinates in place and returning the transformed tile.
	 */
	private static ImagePlus linearTransform(BytesWritable stack, int stackId, double[] coordinates,
			double[][] T, short emptyVoxelValue) throws MWException {
		
		double[] row = T[stackId];
		
		// The first three entries of row stackId form the 3x1 offset b, and entries 3 to 11 fill
		// the 3x3 matrix row by row, so each row of T needs at least 12 values.
		double[][] b = {{row[0]}, {row[1]}, {row[2]}};
		
		// fill the transformation 
		double[][] matrix = new double[3][3];
		matrix[0] = Arrays.copyOfRange(row, 3, 6);
		matrix[1] = Arrays.copyOfRange(row, 6, 9);
		matrix[2] = Arrays.copyOfRange(row, 9, 12);
		
		// The clone keeps swapXY from reordering the caller's coordinates; they are overwritten
		// only after the transform returns.
		double[][] positions = {coordinates.clone()};
		
		// swap to x, y, z
		swapXY(positions);
		
		// construct MWNumericArrays which can be passed
		// to the matlab function
		MWNumericArray pixels = null;
		try {
			pixels = getImagePixels(stack);
		} catch (Exception e2) {
			throw new MWException("Error converting BytesWritable to MWNumericArray: " + e2);
		}
		
		MWNumericArray stackPosition = matrixToMWNumericArray(positions);
		
		MWNumericArray b_mw = matrixToMWNumericArray(b);
		MWNumericArray matrix_mw = matrixToMWNumericArray(matrix);

		
		PerformLinearTransform_2 linearTransform = new PerformLinearTransform_2();
		Object[] results;
		try {
			// The 2 asks for two outputs, read below as the pixels and then the positions.
			results = linearTransform.Perform_Linear_Transform(2, pixels, stackPosition, matrix_mw, b_mw);
		} catch (Exception e2) {
			throw new MWException("Cannot perform linear transform: " + e2);
		}
		MWNumericArray transformedStackBytes = (MWNumericArray)results[0];
		MWNumericArray transformedMWPositions = (MWNumericArray)results[1];
		
		double[] newCoords = transformedMWPositions.getDoubleData();
		
		// y, x, z back
		coordinates[0] = newCoords[1];
		coordinates[1] = newCoords[0];
		coordinates[2] = newCoords[2];
		
		// This cast assumes the pixel output comes back as uint16.
		short[][][] pixelValues = (short[][][]) transformedStackBytes.toArray();
		// create image slices from matlab output
		ImagePlus transformedImage = null;
		try {
			transformedImage = ZenratroHelper.createTile(pixelValues, emptyVoxelValue);
		} catch (Exception e) {
			throw new MWException("Cannot create Tile: " + e);
		}
		
		return transformedImage;

	}

	/**
	 * reads the image stack from the given bytes into a UINT16 MWNumericArray.
	 */
	private static MWNumericArray getImagePixels(BytesWritable imageByte) throws IOException
    {   
        ImageInputStream is = ImageIO.createImageInputStream(new ByteArrayInputStream(imageByte.copyBytes())); 
        Iterator<ImageReader> iterator = ImageIO.getImageReaders(is);
        // If no reader recognises the bytes, next() throws NoSuchElementException, which surfaces
        // as the MWException above.
        ImageReader iteratorReader = iterator.next();
        iteratorReader.setInput(is); 
    
        MWNumericArray mwPixels = getPixels(iteratorReader);
        iteratorReader.dispose();
        is.close();
		
        return mwPixels;
		
    }
	
	/**
	 * reads every page of the reader and packs the 16-bit pixels into an
	 * x by y by z MWNumericArray.
	 */
    public static MWNumericArray getPixels(ImageReader iteratorReader) throws IOException{
    	
    	int pageNum = iteratorReader.getNumImages(true);
    	int xDim = 0, yDim = 0, zDim = pageNum;
    	BufferedImage bufImg = null;
    	
        // Both sizes are still zero here, so each page starts as an empty array and is replaced in
        // the loop. The width and height of the last page are used for every page, so all pages
        // must be the same size.
        short[][] pixelsMultiLayer = new short[zDim][xDim*yDim];

        for(int page = 0; page < pageNum; page++){
        	bufImg = iteratorReader.read(page);
        	xDim = bufImg.getWidth();
        	yDim = bufImg.getHeight();
        	// This cast only works for unsigned 16-bit pages; other pixel types throw
        	// ClassCastException.
        	pixelsMultiLayer[page] = ((DataBufferUShort)bufImg.getRaster().getDataBuffer()).getData();
        }     
        
        short[] pixels = new short[xDim*yDim*zDim];
        for(int page=0; page<pageNum; page++){
           for(int coord=0; coord<xDim*yDim; coord++){
        	   // Pages are laid end to end with x varying fastest, which matches the column-major
        	   // {xDim, yDim, zDim} shape given to MWNumericArray.
        	   pixels[page*xDim*yDim+coord] = pixelsMultiLayer[page][coord];
           }
        }
                
        return MWNumericArray.newInstance(
                                  new int[] {xDim, yDim, zDim}, 
                                  pixels, MWClassID.UINT16);
        
    }

    /**
     * converts a row-major matrix into a column-major DOUBLE MWNumericArray.
     */
    public static MWNumericArray matrixToMWNumericArray(double[][] matrix) {
    	
        // The matrix must be non-empty and rectangular. For example, {{1,2},{3,4}} becomes
        // {1,3,2,4}.
        double[] result = new double[matrix.length * matrix[0].length];
        
        for (int i=0; i < matrix[0].length; i++)
            for (int j=0; j < matrix.length; j++)
                result[i*matrix.length+j] = matrix[j][i];
        
        return MWNumericArray.newInstance(
                new int[] {matrix.length, matrix[0].length}, 
                result, MWClassID.DOUBLE);
    }
    
    /**
     * swaps the first two values of every row in place.
     */
    public static void swapXY (double[][] array) { 
    	
    	for (int i=0; i < array.length; i++) {
    		
    		double temp = array[i][0];
    		array[i][0] = array[i][1];
    		array[i][1] = temp;
    	}
    }
    	
}

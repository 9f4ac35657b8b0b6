/*
 * Simulates water ripples on a grid of heights and turns them into distorted texture coordinates
 * for a fixed mesh covering the screen. The constructor sizes the grid as the screen divided by
 * meshFactor, fits the image to the screen's aspect ratio, then builds zeroed height maps, a touch
 * stamp and the mesh vertices, texture coordinates and indices. initiateRippleAtLocation adds a
 * touch to the current heights and each runSimulation call advances one time step and rewrites
 * rippleTexCoords, while vertices and indices stay as initMesh left them. The getters return the
 * arrays themselves.
 */
package com.bradelix.armodels;

public class RippleModel
{
    
    /**
     * Square stamp of (2r + 1) by (2r + 1) values, row-major, added to the heights at a touch.
     */
    float[] rippleCoeff;
    
    /**
     * Grid with one extra cell on every side; only the interior is ever written, so the border
     * stays zero and neighbour reads never leave the array.
     */
    float[] rippleSource;
    
    float[] rippleDest;
    
    float[] rippleVertices;
    
    float[] rippleTexCoords;
    
    /**
     * Vertex numbers are cast to short, so poolWidth * poolHeight above 32768 would wrap to
     * negative indices.
     */
    short[] rippleIndicies;
    
    // Screen size.
    int screenWidth;
    
    int screenHeight;
    
    // Touch params
    int touchRadius;
    
    // Mesh params;
    int poolWidth;
    
    int poolHeight;
    
    int meshFactor;
    
    // The final texture parameters.
    float texCoordOffsetS;
    
    float texCoordOffsetT;
    
    float texCoordFactorS;
    
    float texCoordFactorT;
    
    public RippleModel(
    
    int screenWidth, int screenHeight, int meshFactor, int touchRadius, int imageWidth,
            int imageHeight)
    {
        
        // Initialize params.
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.meshFactor = meshFactor;
        
        // Example: a 480x800 screen with meshFactor 8 gives a 60x100 grid; meshFactor 0 throws
        // ArithmeticException.
        this.poolWidth = screenWidth / meshFactor;
        this.poolHeight = screenHeight / meshFactor;
        this.touchRadius = touchRadius;
        
        // Compute ripple texcoord offset, factor.
        if ((float) screenHeight / (float) screenWidth < (float) imageWidth
                / (float) imageHeight)
        {
            // Shrinks and centres the s range; a screen 800 wide and 480 high with a 1024x768
            // image gives factorS 0.45 and offsetS 0.275.
            texCoordFactorS = (float) (screenHeight * imageHeight)
                    / (float) (screenWidth * imageWidth);
            texCoordOffsetS = (1.0f - texCoordFactorS) / 2.0f;
            texCoordFactorT = 1.0f;
            texCoordOffsetT = 0.0f;
        }
        else
        {
            texCoordFactorS = 1.0f;
            texCoordOffsetS = 0.0f;
            // A screen 480 wide and 800 high with a 1024x768 image gives factorT 0.8 and offsetT
            // 0.1.
            texCoordFactorT = (float) (screenWidth * imageWidth)
                    / (float) (screenHeight * imageHeight);
            texCoordOffsetT = (1.0f - texCoordFactorT) / 2.0f;
        }
        
        // Initialize the data structure for ripple simulation.
        rippleCoeff = new float[(touchRadius * 2 + 1) * (touchRadius * 2 + 1)];
        rippleSource = new float[(poolWidth + 2) * (poolHeight + 2)];
        rippleDest = new float[(poolWidth + 2) * (poolHeight + 2)];
        rippleVertices = new float[poolWidth * poolHeight * 2];
        rippleTexCoords = new float[poolWidth * poolHeight * 2];
        // Each pair of adjacent rows takes 2 * poolWidth indices plus one repeated at each end.
        rippleIndicies = new short[(poolHeight - 1) * (poolWidth * 2 + 2)];
        
        if (rippleCoeff == null || rippleSource == null || rippleDest == null
                || rippleVertices == null || rippleTexCoords == null || rippleIndicies == null)
        {
            freeBuffers();
            return;
        }
        
        // Initialize the parameters for the ripple simulation.
        initRippleMap();
        
        // Initialize the coefficence map for touch.
        initRippleCoeff();
        
        // Initialize the mesh for rendering.
        initMesh();
    }
    
    public void freeBuffers()
    {
        rippleCoeff = null;
        rippleSource = null;
        rippleDest = null;
        rippleVertices = null;
        rippleTexCoords = null;
        rippleIndicies = null;
    }
    
    public int getIndexCount()
    {
        // Index size is in bytes at two per short, so this is the number of indices.
        return (getIndexSize() / 2);
    }
    
    public int getIndexSize()
    {
        return (poolHeight - 1) * (poolWidth * 2 + 2) * 2;
    }
    
    public short[] getIndices()
    {
        return rippleIndicies;
    }
    
    public float[] getTexCoords()
    {
        
        return rippleTexCoords;
    }
    
    public int getVertexSize()
    {
        // Two floats per vertex at four bytes each.
        return (poolWidth * poolHeight * 2 * 4);
    }
    
    public float[] getVertices()
    {
        return rippleVertices;
    }
    
    public void initMesh()
    {
        // Init vertex and texture coords.
        for (int j = 0; j < poolHeight; j++)
        {
            for (int i = 0; i < poolWidth; i++)
            {
                // Spans -1 to 1 left to right and 1 to -1 top to bottom; poolWidth or poolHeight
                // below 2 divides by zero.
                rippleVertices[(poolWidth * j + i) * 2 + 0] = -1.0f + i * (2.0f / (poolWidth - 1));
                rippleVertices[(poolWidth * j + i) * 2 + 1] = 1.0f - j * (2.0f / (poolHeight - 1));
                // s comes from the row and t from the reversed column, each scaled and offset by
                // the aspect fit.
                rippleTexCoords[(poolWidth * j + i) * 2 + 0] = (float) j / (float) (poolHeight - 1)
                        * texCoordFactorS + texCoordOffsetS;
                rippleTexCoords[(poolWidth * j + i) * 2 + 1] = (1.0f - (float) i
                        / (float) (poolWidth - 1))
                        * texCoordFactorT
                        + texCoordOffsetT;
            }
        }
        
        // Init indices
        int index = 0;
        // Even row pairs list top then bottom vertex per column, odd pairs bottom then top, so
        // each pair ends where the next begins.
        for (int j = 0; j < poolHeight - 1; j++)
        {
            for (int i = 0; i < poolWidth; i++)
            {
                if (j % 2 == 0)
                {
                    if (i == 0)
                    {
                        // The doubled first and last index join consecutive row pairs with
                        // zero-area triangles.
                        rippleIndicies[index++] = (short) (poolWidth * j + i);
                    }
                    rippleIndicies[index++] = (short) (poolWidth * j + i);
                    rippleIndicies[index++] = (short) ((j + 1) * poolWidth + i);
                    if (i == poolWidth - 1)
                    {
                        rippleIndicies[index++] = (short) ((j + 1) * poolWidth + i);
                    }
                }
                else
                {
                    if (i == 0)
                    {
                        rippleIndicies[index++] = (short) ((j + 1) * poolWidth + i);
                    }
                    rippleIndicies[index++] = (short) ((j + 1) * poolWidth + i);
                    rippleIndicies[index++] = (short) (poolWidth * j + i);
                    if (i == poolWidth - 1)
                    {
                        rippleIndicies[index++] = (short) (poolWidth * j + i);
                    }
                }
            }
        }
    }
    
    public void initRippleCoeff()
    {
        
        for (int j = 0; j <= touchRadius * 2; j++)
        {
            for (int i = 0; i <= touchRadius * 2; i++)
            {
                float dis = (float) Math.sqrt((i - touchRadius) * (i - touchRadius) + (j - touchRadius)
                        * (j - touchRadius));
                if (dis <= touchRadius)
                {
                    float disFactor = dis / touchRadius;
                    // Cosine bump: -512 at the centre, -256 at half the radius, 0 at the edge;
                    // touchRadius 0 makes the single cell NaN.
                    rippleCoeff[(touchRadius * 2 + 1) * j + i] = -((float) Math.cos(disFactor
                            * Math.PI) + 1.0f) * 256;
                }
                else
                {
                    rippleCoeff[(touchRadius * 2 + 1) * j + i] = 0.0f;
                }
            }
        }
    }
    
    public void initRippleMap()
    {
        // Replaces both maps with zeroed arrays, clearing any ripple in progress.
        rippleSource = new float[(poolWidth + 2) * (poolHeight + 2)];
        rippleDest = new float[(poolWidth + 2) * (poolHeight + 2)];
    }
    
    public void initiateRippleAtLocation(float x, float y)
    {
        
        // Compute the ripple location on heightmap.
        int rx = (int) ((x / screenWidth) * poolWidth);
        // Screen position to grid cell, e.g. x 240 on a 480 wide screen with a 60 wide grid gives
        // column 30.
        int ry = (int) ((y / screenHeight) * poolHeight);
        
        // Place touch map into heightmap.
        for (int j = ry - touchRadius; j <= ry + touchRadius; j++)
        {
            for (int i = rx - touchRadius; i <= rx + touchRadius; i++)
            {
                // Stamp cells outside the grid are dropped, so touches near an edge add a partial
                // stamp.
                if (i < 0 || i >= poolWidth || j < 0 || j >= poolHeight)
                {
                    continue;
                }
                // Adds rather than sets, so repeated touches at one place deepen the dip.
                rippleSource[(poolWidth + 2) * (j + 1) + i + 1] += rippleCoeff[(j - (ry - touchRadius))
                        * (touchRadius * 2 + 1)
                        + i - (rx - touchRadius)];
            }
        }
    }
    
    public void runSimulation()
    {
        // Run ripple equation.
        for (int j = 0; j < poolHeight; j++)
        {
            for (int i = 0; i < poolWidth; i++)
            {
                // Half the sum of the four neighbours in the current map minus the previous value
                // at this cell, which dest holds before it is overwritten.
                float sum = (rippleSource[(poolWidth + 2) * j + i + 1]
                        + rippleSource[(j + 2) * (poolWidth + 2) + i + 1]
                        + rippleSource[(j + 1) * (poolWidth + 2) + i]
                        + rippleSource[(j + 1) * (poolWidth + 2) + i + 2])
                        / 2.0f;
                sum -= rippleDest[(j + 1) * (poolWidth + 2) + i + 1];
                rippleDest[(j + 1) * (poolWidth + 2) + i + 1] = sum;
            }
        }
        // Compute the final heightmap.
        for (int j = 0; j < poolHeight; j++)
        {
            for (int i = 0; i < poolWidth; i++)
            {
                
                // Neighbours above, below, left and right in the new heights.
                float h0 = rippleDest[(poolWidth + 2) * j + i + 1];
                float h1 = rippleDest[(j + 2) * (poolWidth + 2) + i + 1];
                float h2 = rippleDest[(j + 1) * (poolWidth + 2) + i];
                float h3 = rippleDest[(j + 1) * (poolWidth + 2) + i + 2];
                
                // Compute the normal.
                float nx = (h1 - h0) / 2048.0f;
                // Height differences become texture offsets, e.g. a difference of 512 gives 0.25.
                float ny = (h2 - h3) / 2048.0f;
                
                // Limit the normal offsets
                nx = nx < -0.5f ? -0.5f : nx;
                ny = ny < -0.5f ? -0.5f : ny;
                // Clamped to plus or minus 0.5 so deep ripples do not push coordinates too far.
                nx = nx > 0.5f ? 0.5f : nx;
                ny = ny > 0.5f ? 0.5f : ny;
                
                // Compute final texture coordinates
                float s = (float) j / (float) (poolHeight - 1) * texCoordFactorS + texCoordOffsetS;
                // Same base coordinate as initMesh, recomputed so offsets never build up.
                float t = (1.0f - (float) i / (float) (poolWidth - 1)) * texCoordFactorT
                        + texCoordOffsetT;
                rippleTexCoords[(poolWidth * j + i) * 2 + 0] = nx + s;
                rippleTexCoords[(poolWidth * j + i) * 2 + 1] = ny + t;
            }
        }
        
        // Swap source and dest.
        float[] tmp = rippleDest.clone();
        // After the exchange source holds the new heights and dest the older ones, as the next
        // step's formula needs.
        rippleDest = rippleSource.clone();
        rippleSource = tmp.clone();
        
    }
}

/*
 * Describes one pose of an animated item: offsets, a rotation angle in degrees about the axis (x,
 * y, z), scale, alpha, a step count, a texture index and optional lists of 12 vertex floats and 8
 * texture coordinate floats. slerpARState blends two poses for a fraction from 0 to 1, linearly
 * for scalars and lists and by quaternion slerp for orientation; ARAnimation calls it with the
 * fraction stepIndex / step. The quaternion and the 4x4 rotation matrix are built on first request
 * and cached in public fields, so later changes to rotate or the axis leave them as they were
 * unless those fields are set back to null.
 */
package com.bradelix.aranimation;

import com.bradelix.a.Matrix3f;
import com.bradelix.a.Quaternion;
import com.bradelix.a.Vector3f;

import java.util.ArrayList;
import java.util.List;

public class ARState
{
    public float offsetX = 0.0f;
    
    public float offsetY = 0.0f;
    
    public float offsetZ = 0.0f;
    
    public float rotate = 0.0f;
    
    public float scale = 1.0f;
    
    public float alpha = 1.0f;
    
    public float x = 0.0f;
    
    public float y = 0.0f;
    
    public float z = 1.0f;
    
    /**
     * ARAnimation moves from this state to the next over step + 1 calls; with step 4 the fractions
     * are 0, 0.25, 0.5, 0.75 and 1.0, and with step 0 it yields fraction 0 once.
     */
    public int step = 1;
    
    public int textureIndex = 0;
    
    public List<Float> vertice = new ArrayList<Float>();
    
    public List<Float> texCoord = new ArrayList<Float>();
    
    /**
     * Null means not built yet; getQuaternion fills it from rotate and x, y, z.
     */
    public Quaternion quaternion = null;
    
    public float[] rotationMatrix = null;
    
    public ARState()
    {
        
    }
    
    /**
     * The copy shares the same vertex and texture coordinate list objects as other, and does not
     * take the cached quaternion or matrix, so it rebuilds them from its own rotate and axis.
     */
    public ARState(ARState other)
    {
        this.offsetX = other.offsetX;
        this.offsetY = other.offsetY;
        this.offsetZ = other.offsetZ;
        this.rotate = other.rotate;
        this.scale = other.scale;
        this.alpha = other.alpha;
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
        this.step = other.step;
        this.textureIndex = other.textureIndex;
        this.vertice = other.vertice;
        this.texCoord = other.texCoord;
    }
    
    /**
     * x, y, z, step and textureIndex are not blended and keep their defaults (axis 0, 0, 1, step
     * 1, index 0); ARAnimation sets textureIndex afterwards. Example: alpha 1 to 0 at amount 0.25
     * gives 0.75.
     */
    public static ARState slerpARState(ARState from, ARState to, float slerpAmount)
    {
        ARState tempState = new ARState();
        tempState.offsetX = from.offsetX * (1.0f - slerpAmount) + to.offsetX * slerpAmount;
        tempState.offsetY = from.offsetY * (1.0f - slerpAmount) + to.offsetY * slerpAmount;
        tempState.offsetZ = from.offsetZ * (1.0f - slerpAmount) + to.offsetZ * slerpAmount;
        tempState.rotate = from.rotate * (1.0f - slerpAmount) + to.rotate * slerpAmount;
        tempState.scale = from.scale * (1.0f - slerpAmount) + to.scale * slerpAmount;
        tempState.alpha = from.alpha * (1.0f - slerpAmount) + to.alpha * slerpAmount;
        
        // Builds and caches the quaternions of both inputs as a side effect; the result's
        // quaternion is already set, so its own getQuaternion returns this value rather than one
        // built from the default axis.
        tempState.quaternion = Quaternion.slerp(from.getQuaternion(), to.getQuaternion(), slerpAmount);
        
        // Any non-empty vertex list must hold at least 12 values, or get throws
        // IndexOutOfBoundsException.
        if (from.vertice.size() > 0 && to.vertice.size() > 0)
        {
            for (int i = 0; i < 12; i++)
            {
                tempState.vertice.add(from.vertice.get(i) * (1.0f - slerpAmount)
                        + to.vertice.get(i) * slerpAmount);
            }
        }
        // Any non-empty texture coordinate list must hold at least 8 values.
        if (from.texCoord.size() > 0 && to.texCoord.size() > 0)
        {
            for (int i = 0; i < 8; i++)
            {
                tempState.texCoord.add(from.texCoord.get(i) * (1.0f - slerpAmount)
                        + to.texCoord.get(i) * slerpAmount);
            }
            
        }
        return tempState;
    }
    
    public float getOffsetX()
    {
        return offsetX;
    }
    
    public float getOffsetY()
    {
        return offsetY;
    }
    
    public float getOffsetZ()
    {
        return offsetZ;
    }
    
    public Quaternion getQuaternion()
    {
        
        if (quaternion == null)
        {
            // Converts degrees to radians, e.g. rotate 90 gives pi / 2.
            quaternion = Quaternion.fromAxisAngle(rotate / 180.0f * (float) Math.PI, new Vector3f(x, y, z));
        }
        return quaternion;
        
    }
    
    public float getRotate()
    {
        return rotate;
    }
    
    public float[] getRotateMatrix()
    {
        // Cached like the quaternion. Element [r*4 + c] takes get(r, c) for the upper 3x3. The rest
        // is padded with zero translation and a final 1.
        if (rotationMatrix == null)
        {
            rotationMatrix = new float[16];
            // Goes through getQuaternion, so a missing quaternion is built and cached here too.
            Matrix3f tempMatrix = this.getQuaternion().toRotationMatrix();
            rotationMatrix[0] = tempMatrix.get(0, 0);
            rotationMatrix[1] = tempMatrix.get(0, 1);
            rotationMatrix[2] = tempMatrix.get(0, 2);
            rotationMatrix[3] = 0.0f;
            rotationMatrix[4] = tempMatrix.get(1, 0);
            rotationMatrix[5] = tempMatrix.get(1, 1);
            rotationMatrix[6] = tempMatrix.get(1, 2);
            rotationMatrix[7] = 0.0f;
            rotationMatrix[8] = tempMatrix.get(2, 0);
            rotationMatrix[9] = tempMatrix.get(2, 1);
            rotationMatrix[10] = tempMatrix.get(2, 2);
            rotationMatrix[11] = 0.0f;
            rotationMatrix[12] = 0.0f;
            rotationMatrix[13] = 0.0f;
            rotationMatrix[14] = 0.0f;
            rotationMatrix[15] = 1.0f;
        }
        return rotationMatrix;
    }
    
    public float getScale()
    {
        return scale;
    }
    
    public int getStep()
    {
        return step;
    }
    
    public List<Float> getTexCoord()
    {
        return texCoord;
    }
    
    public int getTextureIndex()
    {
        return textureIndex;
    }
    
    public List<Float> getVertice()
    {
        return vertice;
    }
    
    public float getX()
    {
        return x;
    }
    
    public float getY()
    {
        return y;
    }
    
    public float getZ()
    {
        return z;
    }
    
    public void setOffsetX(float offsetX)
    {
        this.offsetX = offsetX;
    }
    
    public void setOffsetY(float offsetY)
    {
        this.offsetY = offsetY;
    }
    
    public void setOffsetZ(float offsetZ)
    {
        this.offsetZ = offsetZ;
    }
    
    /**
     * Does not clear the cached quaternion or matrix.
     */
    public void setRotate(float rotate)
    {
        this.rotate = rotate;
    }
    
    public void setScale(float scale)
    {
        this.scale = scale;
    }
    
    public void setStep(int step)
    {
        this.step = step;
    }
    
    public void setTexCoord(List<Float> texCoord)
    {
        this.texCoord = texCoord;
    }
    
    public void setTextureIndex(int textureIndex)
    {
        this.textureIndex = textureIndex;
    }
    
    public void setVertice(List<Float> vertice)
    {
        this.vertice = vertice;
    }
    
    /**
     * Like setY and setZ, changes the axis without clearing the cached quaternion or matrix.
     */
    public void setX(float x)
    {
        this.x = x;
    }
    
    public void setY(float y)
    {
        this.y = y;
    }
    
    public void setZ(float z)
    {
        this.z = z;
    }
}

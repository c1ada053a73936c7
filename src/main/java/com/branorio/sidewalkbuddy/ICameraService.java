package com.branorio.sidewalkbuddy;

/**
 * 
 * 
 *         This interface is used to set the specifications
 *         which are needed for preview as zoom, width and height.
 */

public interface ICameraService
{
    /**
     * Width and height are layout pixels; zoom is a camera zoom index.
     */
    void setCameraWidth(int width);

    void setCameraHeight(int height);

    void setCameraZoom(int zoom);
}

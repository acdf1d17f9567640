package us.calvofen.util.cropimage;

/**
 * An image of an IImageList. The lists are only declared; nothing reads an image's members, so
 * the interface has none.
 */
public interface IImage {
}

package cytaro.util.cropimage;

/**
 * One image of an IImageList.
 */
public interface IImage {
}

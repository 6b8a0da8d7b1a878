package stirling.software.officeconvert.slides;

/** A shape on a slide. */
public sealed interface SlideShape permits TextShape, PictureShape, TableShape, RectShape, LineShape, PathShape {}

/*
 * Maps an avatar shape type to a new shape instance, with rectangle as the default; a null type
 * makes the switch throw NullPointerException.
 */
package unique.packagename.features.avatarshape;

@Deprecated
public class AvatarShapeFactory {
    public static AvatarShape getDefaultAvatarShape () {
        return getAvatarShape(AvatarShape.type.RECTANGLE);
    }
	
	public static AvatarShape getAvatarShape(AvatarShape.type avatarType)
	{
		switch (avatarType) {
			case RECTANGLE: return new AvatarShapeRectangle();
            case CIRCLE: return new AvatarShapeCircle();
			default: return null;
		}
	}
}

/**
 * Actor with 21 params whose animation, on each action change, is looked up in frameTable by
 * action and direction 0 to 3; actions with empty rows keep their current animation.
 */
public final class Prop extends Actor {

    public static final short[][] frameTable = new short[][]{
        {0, 0, 1, 2},
        {3, 3, 4, 5},
        new short[0], {0, 0, 1, 2},
        {3, 3, 4, 5},
        new short[0], new short[0],
        new short[0], new short[0], new short[0], new short[0],
        new short[0]
    };

    public Prop() {
    }

    public final void onInit() {
        this.params = new int[this.getParamCount()];
    }

    public final int getParamCount() {
        return 21;
    }

    public final void onActionChanged() {
        if (frameTable[this.stats[3]].length > 0) {
            this.setAnimation(frameTable[this.stats[3]][this.stats[15]]);
        }
    }
}

package com.fenlerel.office.powerpoint.timingtree;

import com.fenlerel.drawing.ColorValue;
import com.fenlerel.office.powerpoint.SlideResourceProvider;

import org.apache.poi.hslf.model.w;
import org.apache.poi.hslf.record.AbstractBehaviorContainer;
import org.apache.poi.hslf.record.cj;
import org.apache.poi.hslf.record.ck;
import org.apache.poi.hslf.record.dj;
import org.apache.poi.hslf.record.dk;

/**
 * Creates a tween animation for the specified property name and the shape.
 * 
 */
public class ExpressionAnimation extends ShapeAnimation<cj>
{

    /**
     * Animation processor for the property
     */
    private FunctionAnimation processor;

    /**
     * Name of the property to be animated
     */
    private String propertyName;

    /**
     * Creates a new expression animation using specified parameters.
     * 
     * @param duration Duration of the animation.
     * @param animateBehavior The animation container data.
     * @param shape The shape to apply the animation on.
     * @param slideContext Slide resources
     */
    public ExpressionAnimation(long duration, AbstractBehaviorContainer<?> animateBehavior, w shape, SlideResourceProvider slideContext)
    {
        super(duration, animateBehavior, shape, slideContext);
    }

    /**
     * Reads the animated property and creates the value processor
     */
    @Override
    protected void prepare()
    {
        // The first attribute name is the animated property. Only a type 3 variant holds it as a
        // String.
        dk node = behaviorContainer.bqm().bti();
        if (node.buM() != 0)
        {
            dj variant = node.FL(0);
            if (variant.buL() == 3)
            {
                propertyName = (String) variant.getValue();

                ck container = (ck) behaviorContainer;
                // A processor is made only when to, by or a value list exists. With 'from' alone,
                // apply() changes nothing.
                if (container.bsU() != null || container.bsS() != null || container.bsV() != null)
                {
                    processor = new FunctionAnimation(container, propertyName, info);
                    super.prepare();
                }
            }
        }
    }

    /**
     * Applies the current value to the target object
     */
    @Override
    public void apply()
    {
        super.apply();

        if (processor != null)
        {
        	// running marks a preview or start call. FunctionAnimation clears its cache when it
        	// drops.
        	processor.update(running, currentProgress(), info);

        	// The value type chooses the getter. A null result leaves the property as it was.
        	if (behaviorContainer.bqq().bsN() == 2){
        		ColorValue result = processor.getColor();
        		if (result != null){
        			TimingProperties.setProperty(propertyName, info, result);        			
        		}
        	} else if (behaviorContainer.bqq().bsN() == 0){
        		String result = processor.getString();
        		if (result != null){
        			TimingProperties.setProperty(propertyName, info, result);        			
        		}
        	} else if (behaviorContainer.bqq().bsN() == 1){
        		Float result = processor.getFloat();
        		if (result != null){
        			TimingProperties.setProperty(propertyName, info, result);        			
        		}
        	}
        }
    }

    @Override
    public void setTextRange(int startLetter, int endLetter) {
        super.setTextRange(startLetter, endLetter);
        // Applying right away writes the current value for the new letter range.
        apply();
    }

}

/*
 * Lays out and draws a chart's numeric value axis whose series are split into groups, each group
 * bound to a scale that sets its value range, tick step and number format. Callers add groups with
 * addGroup, which keeps them in a fixed order by type and flags, then attach series indices and
 * format ids by the returned position. updateRange computes each group's ranges, merges them into
 * the axis bounds, binds groups to scales, sizes steps and ticks, and finally lays out bars.
 * During drawing, currentGroup and inStackedGroup are shared state that change how the
 * value-mapping methods turn numbers into positions.
 */
package com.fenlerel.office.excel.chart;

import java.text.Format;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.at;

/**
 * Value axis with an ordered list of series groups and a list of scales found by id; when scales
 * exist, only the first two are drawn, the first with full grid lines and left labels, the second
 * with short right-edge marks and right labels.
 */
public class NumericAxis extends AxisBase {
   /**
    * Kept sorted by compareGroups on every insertion, so a group's position shifts by one whenever
    * a later group is inserted ahead of it.
    */
   private ArrayList<NumericAxis.SeriesGroup> groups;
   /**
    * Searched by scale id rather than by list position, so ids given to addScale need not match
    * positions.
    */
   private ArrayList<NumericAxis.AxisScale> scales;
   /**
    * Group whose scale getYForValue and getXForValueInGroup read; drawGroups sets it before each
    * group and leaves it on the last group drawn.
    */
   private NumericAxis.SeriesGroup currentGroup;
   /**
    * True only while drawGroup draws a group of type 4; it swaps the roles of getXForValue,
    * getYForValue and getZeroY.
    */
   private boolean inStackedGroup;

   /**
    * Starts with no groups and no scales; assignScales creates scales later for groups that were
    * added without a scale id.
    */
   public NumericAxis(at source, boolean flag) {
      super(source, flag);
      this.groups = new ArrayList<>();
      this.scales = new ArrayList<>();
      this.currentGroup = null;
      this.inStackedGroup = false;
   }

   // A positive result means that the first group is placed after the second one.
   private int compareGroups(NumericAxis.SeriesGroup first, NumericAxis.SeriesGroup second) {
      // Within one type, groups with the stacked flag come first, then those with only the percent
      // flag, then plain ones; across types the order is 3, 5, 6, 4, 2, 0, then any other type,
      // and two different types outside that list always give 1. Example: first type 0 and second
      // type 4 pass each inequality until second.type == 4, giving 1.
      int result = -1;
      if(first.type == second.type) {
         if(first.stacked) {
            if(second.stacked) {
               result = 0;
            }
         } else if(first.percent) {
            if(second.stacked) {
               result = 1;
            } else if(second.percent) {
               result = 0;
            }
         } else if(!second.percent && !second.stacked) {
            result = 0;
         } else {
            result = 1;
         }
      } else if(first.type != 3) {
         if(second.type == 3) {
            result = 1;
         } else if(first.type != 5) {
            if(second.type == 5) {
               result = 1;
            } else if(first.type != 6) {
               if(second.type == 6) {
                  result = 1;
               } else if(first.type != 4) {
                  if(second.type == 4) {
                     result = 1;
                  } else if(first.type != 2) {
                     if(second.type == 2) {
                        result = 1;
                     } else if(first.type != 0) {
                        result = 1;
                     }
                  }
               }
            }
         }
      }

      return result;
   }

   /**
    * Returns the first non-null scale with the id, or null when none matches.
    */
   private NumericAxis.AxisScale findScaleById(int id) {
      int count = this.scales.size();

      for(int index = 0; index < count; ++index) {
         NumericAxis.AxisScale scale = this.scales.get(index);
         if(scale != null && scale._id == id) {
            return scale;
         }
      }

      return null;
   }

   /**
    * An id that already exists is ignored, so repeated calls add one scale only.
    */
   public void addScale(int id) {
      if(this.findScaleById(id) == null) {
         NumericAxis.AxisScale scale = new NumericAxis.AxisScale(id);
         this.scales.add(scale);
      }

   }

   /**
    * Inserts before the first existing group that compareGroups places after the new one, or
    * appends, and returns where it landed. Example: with groups of type 3 and 0, a new type 4
    * group gets -1 against type 3 and 1 against type 0, so it goes in at position 1 and the type 0
    * group moves to 2.
    */
   public int addGroup(int type, boolean percent, boolean stacked, int scaleId) {
      NumericAxis.SeriesGroup group = new NumericAxis.SeriesGroup(type, percent, stacked, scaleId);
      int count = this.groups.size();

      for(int index = 0; index < count; ++index) {
         if(this.compareGroups(this.groups.get(index), group) > 0) {
            this.groups.add(index, group);
            return index;
         }
      }

      this.groups.add(group);
      return this.groups.size() - 1;
   }

   /**
    * Out-of-range positions are ignored; the format id reaches a scale only later, in
    * assignScales, and only while that scale has no format yet.
    */
   public void setGroupFormat(int index, int formatId) {
      if(index >= 0 && index < this.groups.size()) {
         this.groups.get(index).formatId = formatId;
      }
   }

   /**
    * Stores a position in the axis's series list, resolved later when ranges are computed, bars
    * laid out and groups drawn; out-of-range group positions are ignored.
    */
   public void addSeriesToGroup(int index, int seriesIndex) {
      if(index >= 0 && index < this.groups.size()) {
         NumericAxis.SeriesGroup group = this.groups.get(index);
         if(group != null) {
            group.addSeries(seriesIndex);
         }
      }
   }

   @Override
   protected void drawGroups(CanvasPainter painter) {
      assert painter != null;
      // Without a series list nothing is drawn; otherwise groups are drawn one by one in their
      // sorted order.
      if(this.series != null) {
         int count = this.groups.size();

         for(int index = 0; index < count; ++index) {
            NumericAxis.SeriesGroup group = this.groups.get(index);
            if(group != null) {
               // Set before drawing because getYForValue chooses its scale from this field.
               this.currentGroup = group;
               this.drawGroup(group, painter);
            }
         }

      }
   }

   /**
    * Category position measured upward from the plot bottom, one slotSize per rangeX step from
    * minX plus one more slot. Example: bottom 400, offset 0, minX 1, rangeX 1, slotSize 50 and
    * value 3 give 400 - (2 * 50 + 50) = 250.
    */
   private float getYForValueStacked(double value) {
      return (float)((float)this.plotRect.bottom + (float)this.offset - ((value - this.minX) / this.rangeX * this.slotSize + this.slotSize));
   }

   /**
    * Value position measured leftward from the right plot edge, scaled by plot width over the
    * current group's scale range; with no current group, or an id that matches no scale, the
    * axis-level scaleMin and scaleMax are used. Example: scale -20 to 40, width 300, right edge
    * 350 and value 10 give 350 - 30 * 300 / 60 = 200.
    */
   private float getXForValueInGroup(double value) {
      if(this.currentGroup == null) {
         double delta = value - this.scaleMin;
         return (float)(this.plotRect.right - delta * this.getPlotWidth() / (this.scaleMax - this.scaleMin));
      } else {
         NumericAxis.AxisScale scale = this.findScaleById(this.currentGroup.scaleId);
         if(scale == null) {
            double delta = value - this.scaleMin;
            return (float)(this.plotRect.right - delta * this.getPlotWidth() / (this.scaleMax - this.scaleMin));
         } else {
            double delta = value - scale.scaleMin;
            return (float)(this.plotRect.right - delta * this.getPlotWidth() / (scale.scaleMax - scale.scaleMin));
         }
      }
   }

   /**
    * Zero sits at the right edge when scaleMin is zero or above; otherwise it lies -scaleMin /
    * (scaleMax - scaleMin) of the plot width in from the right, so a scale of -20 to 40 on width
    * 300 puts it 100 in.
    */
   public float getZeroX() {
      float result;
      if(this.scaleMin >= 0.0D) {
         result = this.plotRect.right;
      } else {
         double distance = -this.scaleMin;
         result = (float)(this.plotRect.right - distance * this.plotRect.width() / (this.scaleMax - this.scaleMin));
      }

      return result;
   }

   @Override
   public float getZeroY() {
      float result;
      // In a type 4 group the zero line is vertical, so its position comes from getZeroX;
      // otherwise zero is at the bottom, or raised by the same proportion of the plot height when
      // scaleMin is negative.
      if(this.inStackedGroup) {
         result = this.getZeroX();
      } else if(this.scaleMin >= 0.0D) {
         result = this.plotRect.bottom;
      } else {
         double distance = -this.scaleMin;
         result = (float)(this.plotRect.bottom - distance * this.getPlotHeight() / (this.scaleMax - this.scaleMin));
      }

      return result;
   }

   @Override
   public float getXForValue(double value) {
      // Outside a type 4 group a category value maps to left edge plus offset plus one slotSize
      // per rangeX step from minX. Example: left 50, offset 10, minX 0, rangeX 1, slotSize 40 and
      // value 2 give 140.
      return this.inStackedGroup ? this.getYForValueStacked(value) : (float)((float)this.plotRect.left + (float)this.offset + (value - this.minX) / this.rangeX * this.slotSize);
   }

   @Override
   public float getYForValue(double value) {
      float result;
      // In a type 4 group values run horizontally, so the horizontal mapping is used instead.
      if(this.inStackedGroup) {
         result = this.getXForValueInGroup(value);
      } else if(this.currentGroup == null) {
         double delta = value - this.scaleMin;
         result = (float)(this.plotRect.bottom - delta * this.getPlotHeight() / (this.scaleMax - this.scaleMin));
      } else {
         // A value's height above the bottom edge is scaled by plot height over the group's scale
         // range. Example: scale 0 to 50, height 200, bottom 300 and value 25 give 300 - 25 * 200
         // / 50 = 200.
         NumericAxis.AxisScale scale = this.findScaleById(this.currentGroup.scaleId);
         if(scale == null) {
            double delta = value - this.scaleMin;
            result = (float)(this.plotRect.bottom - delta * this.getPlotHeight() / (this.scaleMax - this.scaleMin));
         } else {
            double delta = value - scale.scaleMin;
            result = (float)(this.plotRect.bottom - delta * this.getPlotHeight() / (scale.scaleMax - scale.scaleMin));
         }
      }

      return result;
   }

   protected void drawGroup(NumericAxis.SeriesGroup group, CanvasPainter painter) {
      if(group != null) {
         int count = group.getSeriesCount();
         if(count > 0) {
            // The stacked or the percent flag makes the group accumulating.
            boolean accumulating = group.isAccumulating();
            // Cleared first so the flag from an earlier group never carries into this one.
            this.inStackedGroup = false;
            // groups of type 4 are laid out with the value axis running horizontally
            if(group.type == 4) {
               this.inStackedGroup = true;
            }

            if(!accumulating) {
               for(int index = 0; index < count; ++index) {
                  // The stored position is resolved in the axis's series list; null entries are
                  // skipped.
                  Series entry = this.series.get(group.getSeriesIndex(index));
                  if(entry != null) {
                     this.drawRenderer(entry.getRenderer(), painter);
                  }
               }
            } else {
               // accumulated series are drawn from the last one to the first one
               for(int index = count - 1; index >= 0; --index) {
                  Series entry = this.series.get(group.getSeriesIndex(index));
                  if(entry != null) {
                     this.drawRenderer(entry.getRenderer(), painter);
                  }
               }
            }

            // Cleared again so coordinate calls made after this group use the vertical value
            // mapping.
            this.inStackedGroup = false;
         }
      }

   }

   public void computeGroupRange(NumericAxis.SeriesGroup group) {
      boolean initialized = false;
      if(group != null) {
         // All four ranges restart at zero, so a group with no non-null series keeps a 0 to 0
         // range.
         group.maxStacked = 0.0D;
         group.minStacked = 0.0D;
         group.maxValue = 0.0D;
         group.minValue = 0.0D;
         int count = group.getSeriesCount();

         for(int index = 0; index < count; ++index) {
            Series entry = this.series.get(group.getSeriesIndex(index));
            if(entry != null) {
               // The first non-null series seeds every bound; later series can only widen them.
               if(!initialized) {
                  group.minValue = entry.getMinX();
                  group.maxValue = entry.getMaxX();
                  group.minStacked = entry.getMinY();
                  group.maxStacked = entry.getMaxY();
                  initialized = true;
               } else {
                  // minValue and maxValue always follow the series' X extents, whatever the flags.
                  if(group.minValue > entry.getMinX()) {
                     group.minValue = entry.getMinX();
                  }

                  if(group.maxValue < entry.getMaxX()) {
                     group.maxValue = entry.getMaxX();
                  }

                  // Plain groups take the lowest minimum and highest maximum of the series' Y
                  // extents.
                  if(!group.percent) {
                     if(group.minStacked > entry.getMinY()) {
                        group.minStacked = entry.getMinY();
                     }

                     if(group.maxStacked < entry.getMaxY()) {
                        group.maxStacked = entry.getMaxY();
                     }
                  } else if(!group.stacked) {
                     if(group.minStacked > entry.getMinY()) {
                        group.minStacked = entry.getMinY();
                     }

                     group.maxStacked += entry.getMaxY();
                  }
               }
            }
         }

         // A stacked group gets a percent range up to 100 in steps of 10, and its lowest point
         // comes from the negative share.
         if(group.stacked) {
            // Only negative values add to the numerator of that share, so the minimum is zero or
            // below when the sums are non-zero; the step forced here is replaced by updateStepSize
            // unless the step is fixed.
            group.minStacked = this.computePercentTotal(group);
            group.maxStacked = 100.0D;
            this.stepSize = 10.0D;
         } else if(group.percent) {
            // The lowest single value found above is replaced by the smallest per-category sum.
            group.minStacked = this.computeStackTotal(group);
         }
      }

   }

   // Smallest sum of the group's values over all categories that have values.
   protected double computeStackTotal(NumericAxis.SeriesGroup group) {
      double result;
      if(this.series == null) {
         result = 0.0D;
      } else if(group == null) {
         result = 0.0D;
      } else {
         int count = group.getSeriesCount();
         // Walks categories from minValue up to but excluding maxValue in steps of rangeX, which
         // has to be positive for the walk to advance.
         double position = group.minValue;
         result = 0.0D;
         boolean found = false;

         while(position < group.maxValue) {
            double total = 0.0D;
            boolean hasValue = false;

            for(int index = 0; index < count; ++index) {
               Series entry = this.series.get(group.getSeriesIndex(index));
               if(entry != null && entry.hasPointAt(position)) {
                  total += entry.getValueAt(position);
                  hasValue = true;
               }
            }

            // The first category with any value sets the result, a smaller later sum replaces it,
            // and categories without values keep the previous result. Example: sums 5, -3 and 8
            // give -3.
            if(hasValue && (result > total || !found)) {
               found = true;
            } else {
               total = result;
            }

            position = this.rangeX + position;
            result = total;
         }
      }

      return result;
   }

   // Smallest share, in percent, of the negative values over all categories.
   protected double computePercentTotal(NumericAxis.SeriesGroup group) {
      double result;
      if(this.series == null) {
         result = 0.0D;
      } else if(group == null) {
         result = 0.0D;
      } else {
         int count = group.getSeriesCount();
         double position = group.minValue;
         result = 0.0D;
         boolean found = false;

         while(position < group.maxValue) {
            double absoluteSum = 0.0D;
            double negativeSum = 0.0D;

            for(int index = 0; index < count; ++index) {
               Series entry = this.series.get(group.getSeriesIndex(index));
               if(entry != null && entry.hasPointAt(position)) {
                  double value = entry.getValueAt(position);
                  if(value < 0.0D) {
                     negativeSum += value;
                     absoluteSum += -value;
                  } else {
                     absoluteSum += value;
                  }
               }
            }

            // Negative sum as a percentage of the sum of absolute values. Example: values -20 and
            // 60 give -20 * 100 / 80 = -25.
            double percent = negativeSum * 100.0D / absoluteSum;
            // After the first category, the smaller of the running result and this share is kept.
            if(!(result > percent) && found) {
               percent = result;
            } else {
               found = true;
            }

            position = this.rangeX + position;
            result = percent;
         }
      }

      return result;
   }

   @Override
   public void updateRange() {
      boolean initialized = false;
      // Axis bounds restart at zero on each call, so with no groups the range stays 0 to 0.
      this.maxY = 0.0D;
      this.minY = 0.0D;
      this.maxX = 0.0D;
      this.minX = 0.0D;
      int count = this.groups.size();
      // Becomes false as soon as one group lacks the stacked flag.
      boolean allStacked = true;

      for(int index = 0; index < count; ++index) {
         NumericAxis.SeriesGroup group = this.groups.get(index);
         if(group != null) {
            if(!group.stacked) {
               allStacked = false;
            }

            // Every group's range is refreshed here, including groups with the stacked flag that
            // the merge below may leave out.
            this.computeGroupRange(group);
         }
      }

      for(int index = 0; index < count; ++index) {
         NumericAxis.SeriesGroup group = this.groups.get(index);
         // Groups with the stacked flag join the axis bounds only when every group has that flag,
         // so their fixed range up to 100 does not stretch an axis shared with other groups.
         if(group != null && (!group.stacked || group.stacked && allStacked)) {
            if(!initialized) {
               this.minX = group.minValue;
               this.maxX = group.maxValue;
               this.minY = group.minStacked;
               this.maxY = group.maxStacked;
               initialized = true;
            } else {
               if(this.minX > group.minValue) {
                  this.minX = group.minValue;
               }

               if(this.maxX < group.maxValue) {
                  this.maxX = group.maxValue;
               }

               if(this.minY > group.minStacked) {
                  this.minY = group.minStacked;
               }

               if(this.maxY < group.maxStacked) {
                  this.maxY = group.maxStacked;
               }
            }
         }
      }

      // assignScales needs the group ranges computed above, and updateStepSize then recomputes
      // each scale's step and ticks from the ranges assignScales merged.
      this.assignScales();
      this.updateStepSize();
      this.updateAxisLayout();
      this.updateLabelLayout();
      this.updatePlotLayout();
      this.layoutAllBars();
   }

   public void setScaleFormat(NumericAxis.AxisScale scale, int formatId) {
      // Without a workbook or with a negative id nothing changes, so a scale still lacking a
      // format is offered the next group's id in assignScales.
      if(this.workbook != null && formatId >= 0) {
         scale.formatId = formatId;
         org.apache.poi.hssf.usermodel.v dataFormat = this.workbook.bSH().byd();
         if(scale.formatId == '\uffff') {
            scale.formatPattern = "General";
         } else {
            scale.formatPattern = dataFormat.dA((short)scale.formatId);
         }
      }

   }

   protected void assignScales() {
      int groupCount = this.groups.size();
      // New scales take ids counting up from the current list size.
      int firstNewId = this.scales.size();
      boolean hasRegular = false;
      boolean hasStacked = false;

      // This first pass only notes whether unassigned groups with and without the stacked flag
      // exist, so at most two scales are created per call.
      for(int index = 0; index < groupCount; ++index) {
         NumericAxis.SeriesGroup group = this.groups.get(index);
         if(group != null && group.scaleId < 0) {
            if(group.stacked) {
               hasStacked = true;
            } else {
               hasRegular = true;
            }
         }
      }

      int nextId;
      // Example: with two scales present and unassigned groups of both kinds, the regular scale
      // gets id 2 and the stacked one id 3; with only stacked groups, the stacked scale gets id 2.
      if(hasRegular) {
         NumericAxis.AxisScale scale = new NumericAxis.AxisScale(firstNewId);
         this.scales.add(scale);
         nextId = firstNewId + 1;
      } else {
         nextId = firstNewId;
      }

      if(hasStacked) {
         NumericAxis.AxisScale scale = new NumericAxis.AxisScale(nextId);
         this.scales.add(scale);
         ++nextId;
      }

      for(int index = 0; index < groupCount; ++index) {
         NumericAxis.SeriesGroup group = this.groups.get(index);
         if(group != null) {
            // Groups without a scale id are bound to the regular scale created in this call, or to
            // the stacked one when stacked.
            if(group.scaleId < 0) {
               if(group.stacked) {
                  group.scaleId = hasRegular ? firstNewId + 1 : firstNewId;
               } else {
                  group.scaleId = firstNewId;
               }
            }

            NumericAxis.AxisScale scale;

            try {
               scale = this.findScaleById(group.scaleId);
            } catch (Throwable e) {
               scale = this.findScaleById(firstNewId);
               group.scaleId = firstNewId;
            }

            // A scale takes its format from the first group bound to it for which setScaleFormat
            // succeeds.
            if(scale.formatId < 0 || scale.formatPattern == null) {
               this.setScaleFormat(scale, group.formatId);
            }

            // A scale's range grows to cover every group bound to it; initialized marks whether a
            // group has seeded it yet.
            if(!scale.initialized) {
               scale.initialized = true;
               scale.maxStacked = group.maxStacked;
               scale.minStacked = group.minStacked;
            } else {
               if(scale.maxStacked < group.maxStacked) {
                  scale.maxStacked = group.maxStacked;
               }

               if(scale.minStacked > group.minStacked) {
                  scale.minStacked = group.minStacked;
               }
            }
         }
      }

      int scaleCount = this.scales.size();

      // Ticks are computed with each scale's current step; updateStepSize recomputes step and
      // ticks afterwards.
      for(int index = 0; index < scaleCount; ++index) {
         NumericAxis.AxisScale scale = this.scales.get(index);
         if(scale != null) {
            scale.computeTicks();
         }
      }

   }

   protected void computeScaleStep(NumericAxis.AxisScale scale) {
      double range = scale.maxStacked - scale.minStacked;
      double unit;
      // unit becomes the power of ten that brings range within 1 to 10. Example: range 37 gives
      // unit 10 and range 0.5 gives unit 0.1.
      if(range < 1.0D) {
         unit = 1.0D;

         for(double scaled = range; scaled < 1.0D; scaled = range / unit) {
            unit = 0.1D * unit;
         }
      } else if(range > 10.0D) {
         unit = 1.0D;

         for(double scaled = range; scaled > 10.0D; scaled = range / unit) {
            unit *= 10.0D;
         }
      } else {
         unit = 1.0D;
      }

      // At most three units uses a fifth of a unit, and over ten units then uses a double unit.
      // Example: range 25 gives unit 10, then 2 since 2.5 <= 3, then step 4 since 25 / 2 > 10;
      // range 37 keeps step 10.
      if(range / unit <= 3.0D) {
         unit /= 5.0D;
      }

      scale.step = range / unit > 10.0D ? unit * 2.0D : unit;
      // The step is never left at zero, since the tick and label loops advance by it.
      if(scale.step == 0.0D) {
         scale.step = 1.0D;
      }

   }

   @Override
   protected void updateStepSize() {
      // When the step is fixed, scales keep the step and ticks that assignScales gave them.
      if(!this.stepFixed) {
         int count = this.scales.size();
         boolean initialized = false;

         for(int index = 0; index < count; ++index) {
            NumericAxis.AxisScale scale = this.scales.get(index);
            if(scale != null) {
               this.computeScaleStep(scale);
               scale.computeTicks();
               // The axis-wide stepSize, which drawMajorGrid and drawLabels use to set scaleMin
               // and scaleMax, comes from the first non-null scale.
               if(!initialized) {
                  this.stepSize = scale.step;
                  initialized = true;
               }
            }
         }
      }

   }

   protected void layoutBars(NumericAxis.SeriesGroup group) {
      int position = 0;
      if(this.series != null && group != null) {
         int count = group.getSeriesCount();
         // Counts renderers whose isHidden returns true; only those share the slot side by side,
         // the rest span the full used width.
         int hiddenCount = 0;

         for(int index = 0; index < count; ++index) {
            Series entry = this.series.get(group.getSeriesIndex(index));
            if(entry != null) {
               Renderer renderer = entry.getRenderer();
               if(renderer != null && renderer.isHidden()) {
                  ++hiddenCount;
               }
            }
         }

         // Bars use five sixths of the slot, leaving a twelfth on each side. Example: slotSize 60
         // gives usedWidth 50 and margin 5; with two counted renderers each bar is 50 / 2 - 1 = 24
         // wide, at offsets 5, 30, 55 for successive positions.
         float usedWidth = this.slotSize * 5.0F / 6.0F;
         float margin = (this.slotSize - usedWidth) / 2.0F;
         // One unit is taken off each bar as a gap, and a negative width is clamped to zero.
         float barWidth = (hiddenCount > 1 ? usedWidth / hiddenCount : usedWidth) - 1.0F;
         if(barWidth < 0.0F) {
            barWidth = 0.0F;
         }

         float barOffset = margin;

         while(position < count) {
            Series entry = this.series.get(group.getSeriesIndex(position));
            if(entry != null) {
               Renderer renderer = entry.getRenderer();
               if(renderer != null) {
                  if(renderer.isHidden()) {
                     renderer.setFillRatio(barWidth);
                     renderer.setOffset(barOffset);
                  } else {
                     renderer.setFillRatio(usedWidth);
                     renderer.setOffset(margin);
                  }
               }
            }

            ++position;
            // The offset advances for every position, including null series and uncounted
            // renderers, so each bar's offset follows its position in the group.
            barOffset = barWidth + 1.0F + barOffset;
         }

      }
   }

   @Override
   protected void layoutAllBars() {
      // Called at the end of updateRange; without a series list no bar is laid out.
      if(this.series != null) {
         int count = this.groups.size();

         for(int index = 0; index < count; ++index) {
            NumericAxis.SeriesGroup group = this.groups.get(index);
            if(group != null) {
               this.layoutBars(group);
            }
         }

      }
   }

   private void drawTicks(CanvasPainter painter, NumericAxis.AxisScale scale, boolean primary) {
      if(scale != null) {
         // Lines start one step above scaleMin, so no line is drawn at the bottom edge.
         double value = scale.scaleMin + scale.step;
         // tickCount is the number of step intervals and sets the spacing. Example: scale -20 to
         // 40 with step 10 gives 6 intervals; the loop draws lines for -10 through 30 and the last
         // line goes at the top.
         float tickCount = (float)((scale.scaleMax - scale.scaleMin) / scale.step);
         if(tickCount != 0.0F) {
            float spacing = this.plotRect.height() / tickCount;
            float y = this.plotRect.bottom - spacing;
            float textSize = this.getLabelTextSize();
            painter.setNormalFont();
            painter.setTextSize(textSize);
            painter.setTextColor(this.textColor);
            // Half the width of the digit zero sets how far lines reach past the plot edge.
            float halfWidth = painter.measureText("0") / 2.0F;

            for(; value < scale.scaleMax; value += scale.step) {
               // The first scale draws full grid lines starting just left of the plot; the second
               // draws only a short mark across the right edge.
               if(primary) {
                  painter.drawLine2(this.plotRect.left - halfWidth, y, this.plotRect.right, y);
               } else {
                  painter.drawLine2(this.plotRect.right - halfWidth, y, this.plotRect.right + halfWidth, y);
               }

               y -= spacing;
            }

            if(primary) {
               painter.drawLine2(this.plotRect.left - halfWidth, y, this.plotRect.right, y);
            } else {
               painter.drawLine2(this.plotRect.right - halfWidth, y, this.plotRect.right + halfWidth, y);
            }
         }
      }

   }

   @Override
   public void drawMajorGrid(CanvasPainter painter) {
      if(this.rangeX != 0.0D) {
         painter.setPaintColor(this.gridColor & 0xaaffffff);
         // Rounds minY and maxY out to whole steps as AxisScale.computeTicks does: casting
         // truncates toward zero, so a negative minimum drops one more step and a positive top
         // rises one more step when roundUp is set. Example: minY -5, maxY 37 and step 10 give -10
         // to 40.
         double lowSteps = (double)((int)(this.minY / this.stepSize));
         double highSteps = (double)((int)(this.maxY / this.stepSize));
         if(this.roundUp && highSteps > 0.0D) {
            highSteps += 1.0D;
         }

         if(lowSteps < 0.0D) {
            lowSteps -= 1.0D;
         } else if(lowSteps == 0.0D && this.minY < 0.0D) {
            lowSteps -= 1.0D;
         }

         double top = highSteps * this.stepSize;
         double bottom = this.stepSize * lowSteps;
         // The axis-level scaleMin and scaleMax are assigned here; getZeroX, getZeroY and the
         // fallback paths of the value mappings read them.
         this.scaleMin = bottom;
         this.scaleMax = top;
         // With scales present only the first two are drawn; the step-based loop below runs only
         // when there are none.
         if(this.scales.size() > 0) {
            this.drawTicks(painter, this.scales.get(0), true);
            if(this.scales.size() > 1) {
               this.drawTicks(painter, this.scales.get(1), false);
            }
         } else {
            // Same line pattern as the first-scale case of drawTicks, using the axis-wide step.
            double value = bottom + this.stepSize;
            float tickCount = (float)((top - bottom) / this.stepSize);
            if(tickCount != 0.0F) {
               float spacing = this.plotRect.height() / tickCount;
               float y = this.plotRect.bottom - spacing;
               float textSize = this.getLabelTextSize();
               painter.setNormalFont();
               painter.setTextSize(textSize);
               painter.setTextColor(this.textColor);
               float halfWidth = painter.measureText("0") / 2.0F;

               for(; value < top; value += this.stepSize) {
                  painter.drawLine2(this.plotRect.left - halfWidth, y, this.plotRect.right, y);
                  y -= spacing;
               }

               painter.drawLine2(this.plotRect.left - halfWidth, y, this.plotRect.right, y);
            }
         }
      }

   }

   @Override
   public void drawLabels(CanvasPainter painter) {
      if(this.rangeX != 0.0D) {
         painter.setPaintColor(this.gridColor & 0xaaffffff);
         // scaleMin and scaleMax are assigned here too, with the same rounding as drawMajorGrid.
         double lowSteps = (double)((int)(this.minY / this.stepSize));
         double highSteps = (double)((int)(this.maxY / this.stepSize));
         if(this.roundUp && highSteps > 0.0D) {
            highSteps += 1.0D;
         }

         if(lowSteps < 0.0D) {
            lowSteps -= 1.0D;
         } else if(lowSteps == 0.0D && this.minY < 0.0D) {
            lowSteps -= 1.0D;
         }

         double top = highSteps * this.stepSize;
         double bottom = this.stepSize * lowSteps;
         this.scaleMin = bottom;
         this.scaleMax = top;
         if(this.scales.size() > 0) {
            this.drawScaleLabels(painter, this.scales.get(0), true);
            if(this.scales.size() > 1) {
               this.drawScaleLabels(painter, this.scales.get(1), false);
            }
         } else {
            double value = bottom + this.stepSize;
            float tickCount = (float)((top - bottom) / this.stepSize);
            if(tickCount != 0.0F) {
               float spacing = this.plotRect.height() / tickCount;
               float y = this.plotRect.bottom - spacing;
               float textSize = this.getLabelTextSize();
               // Labels are anchored two units inside the left bound.
               float labelX = this.bounds.left + 2;
               painter.setNormalFont();
               painter.setTextSize(textSize);
               painter.setTextColor(this.textColor);
               // Interior labels are shifted from their line by half the ascent and the top label
               // by a full ascent.
               float ascentOffset = -(painter.getAscent() / 2.0F);
               // Padding of one and a half zero widths separates right-aligned labels from the
               // plot edge.
               float padding = painter.measureText("0") * 3.0F / 2.0F;
               String label = this.formatNumber(bottom);
               if(!this.labelsOnLeft) {
                  painter.drawText(label, labelX, this.plotRect.bottom);
               } else {
                  // The expression reduces to plotRect.left minus label width and padding, so the
                  // label ends just left of the plot.
                  float width = painter.measureText(label) + padding;
                  painter.drawText(label, this.plotRect.left - labelX - width + labelX, this.plotRect.bottom);
               }

               // Interior labels stop one step below top; the top value gets its own label
               // afterwards.
               double last = top - this.stepSize;

               for(; value <= last; value += this.stepSize) {
                  String tickLabel = this.formatNumber(value);
                  if(!this.labelsOnLeft) {
                     painter.drawText(tickLabel, labelX, y + ascentOffset);
                  } else {
                     float width = painter.measureText(tickLabel) + padding;
                     painter.drawText(tickLabel, this.plotRect.left - labelX - width + labelX, y + ascentOffset);
                  }

                  y -= spacing;
               }

               String topLabel = this.formatNumber(top);
               if(!this.labelsOnLeft) {
                  painter.drawText(topLabel, labelX, y + 2.0F * ascentOffset);
               } else {
                  float width = painter.measureText(topLabel) + padding;
                  painter.drawText(topLabel, this.plotRect.left - labelX - width + labelX, y + 2.0F * ascentOffset);
               }
            }
         }
      }

   }

   public void drawScaleLabels(CanvasPainter painter, NumericAxis.AxisScale scale, boolean primary) {
      if(scale != null) {
         // Same layout as the fallback in drawLabels, but bounds, step and number format come from
         // the given scale.
         double value = scale.step + scale.scaleMin;
         float tickCount = (float)((scale.scaleMax - scale.scaleMin) / scale.step);
         if(tickCount != 0.0F) {
            float spacing = this.plotRect.height() / tickCount;
            float y = this.plotRect.bottom - spacing;
            float textSize = this.getLabelTextSize();
            float labelX = this.bounds.left + 2;
            // The second scale's labels are anchored two units inside the right bound.
            if(!primary) {
               labelX = this.bounds.right - 2;
            }

            painter.setNormalFont();
            painter.setTextSize(textSize);
            painter.setTextColor(this.textColor);
            float ascentOffset = -(painter.getAscent() / 2.0F);
            float padding = painter.measureText("0") * 3.0F / 2.0F;
            String label = this.formatValue(scale.scaleMin, scale.formatId, scale.formatPattern);
            if(primary) {
               if(!this.labelsOnLeft) {
                  painter.drawText(label, labelX, this.plotRect.bottom);
               } else {
                  float width = painter.measureText(label) + padding;
                  painter.drawText(label, this.plotRect.left - labelX - width + labelX, this.plotRect.bottom);
               }
            } else {
               // Labels of the second scale end one padding left of labelX, so they are
               // right-aligned to it.
               painter.drawText(label, labelX - (painter.measureText(label) + padding), this.plotRect.bottom);
            }

            double last = scale.scaleMax - scale.step;

            for(; value <= last; value += scale.step) {
               String tickLabel = this.formatValue(value, scale.formatId, scale.formatPattern);
               if(primary) {
                  if(!this.labelsOnLeft) {
                     painter.drawText(tickLabel, labelX, y + ascentOffset);
                  } else {
                     float width = painter.measureText(tickLabel) + padding;
                     painter.drawText(tickLabel, this.plotRect.left - labelX - width + labelX, y + ascentOffset);
                  }
               } else {
                  painter.drawText(tickLabel, labelX - (painter.measureText(tickLabel) + padding), y + ascentOffset);
               }

               y -= spacing;
            }

            String topLabel = this.formatValue(scale.scaleMax, scale.formatId, scale.formatPattern);
            if(primary) {
               if(!this.labelsOnLeft) {
                  painter.drawText(topLabel, labelX, y + 2.0F * ascentOffset);
               } else {
                  float width = painter.measureText(topLabel) + padding;
                  painter.drawText(topLabel, labelX + (this.plotRect.left - labelX - width), y + 2.0F * ascentOffset);
               }
            } else {
               painter.drawText(topLabel, labelX - (painter.measureText(topLabel) + padding), y + 2.0F * ascentOffset);
            }
         }
      }

   }

   public String formatValue(double value, int formatId, String pattern) {
      String result;
      if(this.generalFormatId != '\uffff' && formatId >= 0 && pattern != null) {
         Format format = this.formatter.getFormat(value, formatId, pattern, true);
         // A null Format falls back to the plain decimal string of the value.
         result = format == null ? String.valueOf(value) : format.format(new Double(value));
      } else {
         result = super.formatNumber(value);
      }

      return result;
   }

   /**
    * Per-scale ranges: minStacked and maxStacked hold the merged range of the groups bound to the
    * scale, while scaleMin and scaleMax hold that range rounded out to whole steps.
    */
   static class AxisScale {
      protected double maxStacked;
      protected double minStacked;
      protected double step;
      protected double scaleMin;
      protected double scaleMax;
      /**
       * Tells assignScales whether a group has already seeded minStacked and maxStacked.
       */
      boolean initialized;
      /**
       * When true, computeTicks adds a step above a positive top.
       */
      boolean roundTicks;
      int _id;
      protected int formatId;
      protected String formatPattern;

      public AxisScale(int id) {
         this.maxStacked = 0.0D;
         this.minStacked = 0.0D;
         this.step = 10.0D;
         this.scaleMin = 0.0D;
         this.scaleMax = 0.0D;
         this.initialized = false;
         this.roundTicks = true;
         this._id = -1;
         this.formatId = -1;
         this.formatPattern = null;
         this._id = id;
      }

      protected void computeTicks() {
         // Example: range -12 to 40 with step 10 truncates to -1 and 4; the low end drops to -2
         // and the positive top rises to 5, so the scale runs -20 to 50, one step past an exact
         // top.
         double lowSteps = (double)((int)(this.minStacked / this.step));
         double highSteps = (double)((int)(this.maxStacked / this.step));
         if(this.roundTicks && highSteps > 0.0D) {
            highSteps += 1.0D;
         }

         if(lowSteps < 0.0D) {
            lowSteps -= 1.0D;
         } else if(lowSteps == 0.0D && this.minStacked < 0.0D) {
            lowSteps -= 1.0D;
         }

         double top = highSteps * this.step;
         this.scaleMin = lowSteps * this.step;
         this.scaleMax = top;
      }
   }

   /**
    * A group's kind and flags, its positions in the axis's series list, its computed ranges and
    * its scale id; a negative scaleId lets assignScales pick a scale.
    */
   static class SeriesGroup {
      protected ArrayList<Integer> seriesIndices;
      protected int type;
      protected boolean percent;
      protected boolean stacked;
      protected double maxStacked;
      protected double minStacked;
      /**
       * minValue and maxValue span category values; minStacked and maxStacked span the plotted
       * values.
       */
      protected double maxValue;
      protected double minValue;
      protected int scaleId;
      protected int formatId;

      protected SeriesGroup(int type, boolean percent, boolean stacked, int scaleId) {
         this.seriesIndices = new ArrayList<>();
         this.type = 0;
         this.percent = false;
         this.stacked = false;
         this.maxStacked = 0.0D;
         this.minStacked = 0.0D;
         this.maxValue = 0.0D;
         this.minValue = 0.0D;
         this.scaleId = -1;
         this.formatId = -1;
         this.type = type;
         this.percent = percent;
         this.stacked = stacked;
         this.scaleId = scaleId;
      }

      protected int getSeriesCount() {
         return this.seriesIndices.size();
      }

      /**
       * Returns -1 for an out-of-range position.
       */
      protected int getSeriesIndex(int index) {
         return index >= 0 && index < this.seriesIndices.size() ? this.seriesIndices.get(index).intValue() : -1;
      }

      protected void addSeries(int index) {
         this.seriesIndices.add(Integer.valueOf(index));
      }

      /**
       * Either flag makes drawGroup draw the series from last to first.
       */
      protected boolean isAccumulating() {
         return this.stacked || this.percent;
      }
   }
}

/**
 * A plain mutable record with public fields; each is 0 or false until other code sets it.
 */
public class Actor
{
   public int statChar;
   public int statW;
   public int statGoto;
   public int statB;
   public int statM;
   public int statNew;
   public int statElse;
   public int statVoid;
   public int statI;
   public int statS;
   public int statJ;
   public boolean flagU;
   public int statG;
   public int statK;
   public int statT;
   public int statInt;
   public int statNull;
   public int statByte;
   public int statC;
   public int statE;
   public int statLong;
   public int statA;
   public boolean flagD;
   public int statDo;
   public int statL;
   public int statR;
   public int statCase;
   public int statIf;
   public int statFor;
   public boolean flagP;
   public int statH;
   public int statTry;
   public int statN;
   public int statO;
   public int statF;
   public int statV;
   public int statQ;
}

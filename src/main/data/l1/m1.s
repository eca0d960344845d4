H第一章 出发
3/1.m,/t1.i,false,0
0 3,3
>d
<5,d,6,3,false,true,/npc1.s,/win1.s
e3,3,7,8
f true,10,1
I
y
;
